package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

/**
 * ETYPE-INFO2 pre-authentication data. Decoding it needs the DER codec,
 * which is not built, so no instance is ever made.
 */
public class PAEtypeInfo2 {

    public PAEtypeInfo2(DerValue encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }

    public int getEtype() {
        return 0;
    }

    public String getSalt() {
        return null;
    }

    public byte[] s2kparams() {
        return null;
    }
}
