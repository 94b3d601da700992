package com.ibm.security.krb5.internal.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The n-fold operation of RFC 3961, 5.1: the input is repeated, each copy
 * rotated 13 bits to the right of the one before, up to the least common
 * multiple of the input and output lengths; the output-sized blocks of that
 * are then added in ones'-complement arithmetic.
 */
public final class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /** Folds the input to the given number of bytes. */
    public byte[] fold(int size) {
        int inBits = input.length * 8;
        int lcm = input.length / gcd(input.length, size) * size;
        BigInteger sum = BigInteger.ZERO;
        byte[] block = new byte[size];
        for (int pos = 0; pos < lcm; pos += size) {
            for (int i = 0; i < size * 8; i++) {
                int bit = pos * 8 + i;
                int copy = bit / inBits;
                // bit j of copy k is bit (j - 13k) of the input, modulo its length
                int source = Math.floorMod(bit % inBits - 13 * copy, inBits);
                if ((input[source / 8] & (0x80 >>> (source % 8))) != 0) {
                    block[i / 8] |= (byte) (0x80 >>> (i % 8));
                }
            }
            sum = sum.add(new BigInteger(1, block));
            Arrays.fill(block, (byte) 0);
        }
        BigInteger mask = BigInteger.ONE.shiftLeft(size * 8).subtract(BigInteger.ONE);
        while (sum.bitLength() > size * 8) {
            sum = sum.and(mask).add(sum.shiftRight(size * 8));
        }
        byte[] bytes = sum.toByteArray();
        byte[] out = new byte[size];
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, out, size - length, length);
        return out;
    }

    private static int gcd(int a, int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }
}
