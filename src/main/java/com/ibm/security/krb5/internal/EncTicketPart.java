package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * The encrypted part of a Kerberos ticket. Decoding one needs the DER codec,
 * which is not built, so no instance is ever made.
 */
public class EncTicketPart {

    public EncTicketPart(byte[] encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }

    public EncryptionKey getEncryptionKey() {
        return null;
    }

    public PrincipalName getClient() {
        return null;
    }

    public Realm getClientRealm() {
        return null;
    }

    public KerberosTime getAuthTime() {
        return null;
    }

    public KerberosTime getStartTime() {
        return null;
    }

    public KerberosTime getEndTime() {
        return null;
    }

    public TicketFlags getTicketFlags() {
        return null;
    }
}
