/*
 * Draws nonces from one shared SecureRandom; masking with Integer.MAX_VALUE clears the sign bit,
 * so values span 0 to 2^31-1.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random, non-negative nonces for KDC requests.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    public static int value() {
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
