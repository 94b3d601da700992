package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;

/**
 * A Kerberos AP-REQ message. Decoding one needs the DER codec, which is not
 * built, so no instance is ever made.
 */
public class APReq {

    public APReq(byte[] encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }

    public Ticket getTicket() {
        return null;
    }

    public APOptions getOptions() {
        return null;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return null;
    }
}
