/*
 * Holds the body of a KDC request. Of the constructor's arguments, only the client principal is
 * kept and read back.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * The body of a KDC request.
 */
public class KDCReqBody {

    private final PrincipalName client;

    public KDCReqBody(KDCOptions options, PrincipalName client, Realm clientRealm, PrincipalName server,
                      KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
                      HostAddresses addresses, EncryptedData authorizationData, Ticket[] additionalTickets) {
        this.client = client;
    }

    /**
     * Returns the principal given to the constructor, which may be null. ASReq.getRequestBody() is
     * the way to reach this body.
     */
    public PrincipalName getClient() {
        return client;
    }
}
