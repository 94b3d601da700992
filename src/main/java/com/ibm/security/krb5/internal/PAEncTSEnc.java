package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

/**
 * The encrypted-timestamp pre-authentication. Encoding it needs the DER
 * codec, which is not built.
 */
public class PAEncTSEnc {

    public byte[] asn1Encode() throws Asn1Exception {
        throw new Asn1Exception();
    }
}
