/*
 * Carries a Kerberos protocol error code together with an optional message.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KRBError;

/**
 * A Kerberos error, with its protocol error code.
 */
public class KrbException extends Exception {

    public static final String NOT_BUILT = "not built: no path reaches it while the hidden strings are empty";

    private final int returnCode;

    public KrbException(int returnCode) {
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, KRBError error) {
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String message, boolean plainText) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * Returns the code given at construction. For example, EncryptionKey uses 14 for an
     * unsupported key type, and Aes128CtsHmacSha1 uses 31 for a failed integrity check.
     */
    public int returnCode() {
        return returnCode;
    }
}
