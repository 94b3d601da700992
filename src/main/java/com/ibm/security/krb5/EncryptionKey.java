/*
 * Represents a Kerberos key in one of two ways: copied from raw bytes, or derived from a password
 * and salt by the string-to-key function of type 16, 17 or 18. getBytes() returns the key's own
 * array, so destroy() wipes the bytes any caller already received.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.util.Arrays;

/**
 * A Kerberos key: its bytes, encryption type and version number. A key made
 * from a password uses the string-to-key of its encryption type.
 */
public class EncryptionKey {

    /**
     * This type is used when no encryption type is given. It is one of the three types the
     * password constructor supports.
     */
    private static final int DEFAULT_ETYPE = 16;
    private static final int DEFAULT_ITERATIONS = 4096;

    private final byte[] keyBytes;
    private final int keyType;
    private final Integer kvno;

    public EncryptionKey(byte[] keyBytes, int keyType, Integer kvno) {
        // The bytes are cloned, so later changes to the caller's array do not alter this key, and
        // destroy() wipes only this copy.
        this.keyBytes = keyBytes.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, DEFAULT_ETYPE);
    }

    public EncryptionKey(String password, String salt, int eType) throws KrbException {
        this(password, salt, eType, null);
    }

    // For the AES types, s2kparams holds the iteration count, big-endian (RFC 3962, 4).
    public EncryptionKey(String password, String salt, int eType, byte[] s2kparams) throws KrbException {
        // The count stays 4096 unless s2kparams has exactly four bytes. For example, {0,0,0x10,0}
        // gives 4096 and {0,1,0,0} gives 65536. Aes128CtsHmacSha1.pbkdf2 then replaces any count
        // of 1000000 or more with 4096.
        int iterations = DEFAULT_ITERATIONS;
        if (s2kparams != null && s2kparams.length == 4) {
            iterations = ((s2kparams[0] & 0xFF) << 24) | ((s2kparams[1] & 0xFF) << 16)
                    | ((s2kparams[2] & 0xFF) << 8) | (s2kparams[3] & 0xFF);
        }
        switch (eType) {
            case 16:
                keyBytes = Des3EType.stringToKey(password, salt);
                break;
            case 17:
                keyBytes = Aes128CtsHmacSha1.pbkdf2(password, salt, iterations);
                break;
            case 18:
                keyBytes = Aes256CtsHmacSha1.pbkdf2(password, salt, iterations);
                break;
            default:
                // Any type other than 16, 17 or 18 fails with error code 14 before a key is set.
                throw new KrbException(14);
        }
        this.keyType = eType;
        this.kvno = null;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyBytes;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public void destroy() {
        Arrays.fill(keyBytes, (byte) 0);
    }
}
