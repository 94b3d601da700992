package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration (krb5.conf). The file is not read: no path
 * reaches it while the hidden strings are empty, so getInstance() throws.
 */
public class Config {

    private Config() {
    }

    public static Config getInstance() throws KrbException {
        throw new KrbException(0, "the Kerberos configuration reader is " + KrbException.NOT_BUILT, true);
    }

    public String getDefault(String name, String section) {
        return null;
    }

    public int[] defaultEtype(String name) {
        return null;
    }
}
