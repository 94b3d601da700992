package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

/**
 * A Kerberos KRB-ERROR message. Decoding one needs the DER codec, which is
 * not built, so no instance is ever made.
 */
public class KRBError {

    public int errorCode;
    public String eText;

    public KRBError(DerValue encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
