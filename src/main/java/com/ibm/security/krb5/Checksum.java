package com.ibm.security.krb5;

/**
 * The checksum of an authenticator. Only the DER codec, which is not built,
 * would make one.
 */
public class Checksum {

    public byte[] getBytes() {
        return null;
    }
}
