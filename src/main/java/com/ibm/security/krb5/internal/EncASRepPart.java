package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.util.DerValue;

/**
 * The encrypted part of an AS-REP. Decoding it needs the DER codec, which is
 * not built, so no instance is ever made.
 */
public class EncASRepPart {

    public EncryptionKey key;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public HostAddresses caddr;

    public EncASRepPart(DerValue encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }
}
