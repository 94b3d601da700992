package com.ibm.security.krb5.internal;

/**
 * The options of an AP-REQ. Only the DER codec, which is not built, would
 * make them.
 */
public class APOptions {

    public boolean get(int option) {
        return false;
    }
}
