package com.ibm.security.krb5;

/**
 * The options of a KDC request. Nothing in this library sets one.
 */
public class KDCOptions {

    public boolean get(int option) {
        return false;
    }
}
