package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

/**
 * A Kerberos AS-REQ message. Encoding it needs the DER codec, which is not built.
 */
public class ASReq {

    private final KDCReqBody body;

    public ASReq(PAData[] paData, KDCReqBody body) {
        this.body = body;
    }

    public KDCReqBody getRequestBody() {
        return body;
    }

    public byte[] asn1Encode() throws Asn1Exception {
        throw new Asn1Exception();
    }
}
