package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.ASRep;

/**
 * Credentials for the credentials cache, made from an AS-REP. Only the DER
 * codec, which is not built, would give one.
 */
public class CachedCredentials {

    public CachedCredentials(ASRep reply) {
    }
}
