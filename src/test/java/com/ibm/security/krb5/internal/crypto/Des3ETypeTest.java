/*
 * Checks the Des3EType encryption type and two helpers it relies on. Des3EType reports 16 as its
 * type and refuses bad arguments with IllegalArgumentException before any crypto runs. NFold is
 * compared with published test vectors, and DesKeyParity is shown forcing odd parity on each key
 * byte.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class Des3ETypeTest {

    private static byte[] hex(String s) {
        // The "01" prefix keeps leading zero bytes and a positive sign, so the array is one byte
        // longer than wanted; for example "00fe" gives {01, 00, fe} and the copy keeps {00, fe}.
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        byte[] out = new byte[s.length() / 2];
        System.arraycopy(b, b.length - out.length, out, 0, out.length);
        return out;
    }

    // With its algorithm names hidden, the type checks its arguments, then ends in KrbCryptoException.
    @Test
    void checksArgumentsThenEndsInCryptoException() {
        Des3EType des3 = new Des3EType();
        assertEquals(16, des3.eType());
        // A null input and a 16-byte key are refused, so the key must be 24 bytes; decrypt also
        // refuses an 8-byte input that encrypt accepts with the same key.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, new byte[24], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[8], new byte[24], 1));
        // The form without the third argument is not supported at all.
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], new byte[24]));
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], new byte[24], 1));
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
    }

    // The n-fold test vectors of RFC 3961, A.1
    @Test
    void nFoldMatchesRfc3961() {
        // The argument to fold is the output length in bytes, as each expected value shows.
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password").fold(7));
        assertArrayEquals(hex("bb6ed30870b7f0e0"), new NFold("Rough Consensus, and Running Code").fold(8));
        assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
        assertArrayEquals(hex("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"),
                new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24));
        assertArrayEquals(hex("518a54a215a8452a518a54a215a8452a518a54a215"), new NFold("Q").fold(21));
        assertArrayEquals(hex("fb25d531ae8974499f52fd92ea9857c4ba24cf297e"), new NFold("ba").fold(21));
        assertArrayEquals(hex("6b65726265726f737b9b5b2b93132b93"), new NFold("kerberos").fold(16));
    }

    @Test
    void desKeyParityIsOdd() {
        byte[] key = hex("00fe0102030405ff");
        // Each byte gets an odd count of one bits by changing its low bit: 00 becomes 01, 03
        // becomes 02, 05 becomes 04, ff becomes fe, while fe, 01, 02 and 04 already have an odd
        // count and stay.
        DesKeyParity.setParity(key, 0);
        assertArrayEquals(hex("01fe0102020404fe"), key);
    }
}
