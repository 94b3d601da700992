package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

/**
 * ETYPE-INFO pre-authentication data. Decoding it needs the DER codec, which
 * is not built, so no instance is ever made.
 */
public class PAEtypeInfo {

    public PAEtypeInfo(DerValue encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }

    public int getEtype() {
        return 0;
    }

    public byte[] getSalt() {
        return null;
    }
}
