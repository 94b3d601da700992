/*
 * Fills a new array of the requested length from one SecureRandom shared by all callers.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders for the encryption types.
 */
public final class Confounder {

    private static final SecureRandom random = new SecureRandom();

    private Confounder() {
    }

    public static byte[] randomBytes(int count) {
        // A negative count throws NegativeArraySizeException, and zero returns an empty array.
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
