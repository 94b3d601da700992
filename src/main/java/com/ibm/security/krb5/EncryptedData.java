/*
 * Holds a Kerberos cipher text together with its encryption type, and maps that type number to the
 * class that does the cryptography. Encryption happens once, in the constructor, under the key's
 * own type. Decryption builds a fresh type object, lets it decrypt and check the message, then
 * asks that same object for the plain text it kept. The static tests classify type numbers without
 * building anything.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionTypeBase;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

/**
 * Kerberos encrypted data: a cipher text and its encryption type, which
 * picks the class that encrypts and decrypts it.
 */
public class EncryptedData {

    private final int eType;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        this.eType = key.getEType();
        this.cipher = encryptionType(eType).encrypt(plainText, key.getBytes(), usage);
    }

    /**
     * Maps 16, 17 and 18 to new instances, one per call. Any other type, such as 1 or 23, throws
     * KrbCryptoException even where the static tests below accept it. decrypt() relies on getting
     * a fresh object, because it reads the result back from the instance it decrypted with.
     */
    private static EncryptionTypeBase encryptionType(int eType) throws KrbCryptoException {
        switch (eType) {
            case 16:
                return new Des3EType();
            case 17:
                return new Aes128CtsHmacSha1();
            case 18:
                return new Aes256CtsHmacSha1();
            default:
                throw new KrbCryptoException("unsupported encryption type " + eType, true);
        }
    }

    /**
     * decrypt must run before decryptedData on the same object. decrypt verifies the integrity
     * check and stores the plain text, and decryptedData hands it back. A failed check throws
     * before anything is returned. For Aes128CtsHmacSha1, the argument passed to decryptedData is
     * ignored.
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbApErrException, KrbCryptoException {
        EncryptionTypeBase type = encryptionType(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    // Each encryption type's decryptedData() already drops the confounder and checksum.
    public byte[] reset(byte[] data, boolean encoded) {
        return data;
    }

    public byte[] asn1Encode() throws Asn1Exception {
        throw new Asn1Exception();
    }

    public int getEType() {
        return eType;
    }

    public boolean isDesEncType() {
        return isDesEncType(eType);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(eType);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(eType);
    }

    // des-cbc-crc, des-cbc-md4, des-cbc-md5 and des3-cbc-sha1-kd (RFC 3961, 8)
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3 || eType == 16;
    }

    public static boolean isAES128EncType(int eType) {
        return eType == 17;
    }

    public static boolean isAES256EncType(int eType) {
        return eType == 18;
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23;
    }

    /**
     * Gives only the decimal number, not a name: for example, 17 becomes "17".
     */
    public static String encTypeToString(int eType) {
        return String.valueOf(eType);
    }
}
