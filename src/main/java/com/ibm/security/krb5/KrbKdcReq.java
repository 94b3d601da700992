package com.ibm.security.krb5;

import java.io.IOException;

/**
 * A request to a KDC: its encoded bytes, and the reply's once sent.
 */
public abstract class KrbKdcReq {

    protected byte[] requestBytes;
    protected byte[] replyBytes;

    // The KDC exchange is not built: no path reaches it while the hidden strings are empty.
    public String send(String realm) throws IOException, KrbException {
        throw new KrbException(0, "the KDC exchange is " + KrbException.NOT_BUILT, true);
    }
}
