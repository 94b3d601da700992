/*
 * Wraps a realm name string, which toString() returns unchanged.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos realm name.
 */
public class Realm {

    private final String name;

    public Realm(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
