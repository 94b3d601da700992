package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961): its sizes and its encryption and
 * decryption under a key, with or without a key usage and initial vector.
 */
public abstract class EncryptionTypeBase {

    public abstract int eType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract int checksumType();

    public abstract int checksumSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** The plain text of the last decryption, without confounder and checksum. */
    public abstract byte[] decryptedData(byte[] data);
}
