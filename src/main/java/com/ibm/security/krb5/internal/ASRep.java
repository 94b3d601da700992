package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerValue;

/**
 * A Kerberos AS-REP message. Decoding one needs the DER codec, which is not
 * built, so no instance is ever made.
 */
public class ASRep {

    public PAData[] pAData;
    public Ticket ticket;
    public EncryptedData encPart;
    public EncASRepPart encKDCRepPart;

    public ASRep(DerValue encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }
}
