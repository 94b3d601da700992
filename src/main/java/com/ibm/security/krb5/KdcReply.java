package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;

/**
 * A KDC's reply. Only the DER codec, which is not built, could give one.
 */
public abstract class KdcReply {

    void checkReply(ASReq request, ASRep reply) throws KrbException {
    }
}
