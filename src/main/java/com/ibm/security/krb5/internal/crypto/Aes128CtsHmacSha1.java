/*
 * Encrypts, decrypts and derives keys for Kerberos encryption type 17, whose keys are 16 bytes.
 * encrypt prepends a 16-byte random confounder and encrypts the result under a key derived from
 * the base key and the usage number. It then appends a 12-byte MAC of the plain text made with a
 * second derived key. decrypt reverses this, checks the MAC, strips the confounder and keeps the
 * result in the instance for decryptedData. Password keys come from pbkdf2 followed by deriveKey
 * with the constant "kerberos". Derived keys are zeroed after each call.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes128CtsHmacSha1 extends EncryptionTypeBase {
    public static final int keyUsage1 = 1;
    public static final int keyUsage2 = 2;
    public static final int keyUsage3 = 3;
    public static final int keyUsage4 = 4;
    public static final int keyUsage5 = 5;
    public static final int keyUsage6 = 6;
    public static final int keyUsage7 = 7;
    public static final int keyUsage8 = 8;
    public static final int keyUsage9 = 9;
    public static final int keyUsage10 = 10;
    public static final int keyUsage11 = 11;
    public static final int keyUsage12 = 12;
    public static final int keyUsage13 = 13;
    public static final int keyUsage14 = 14;
    public static final int keyUsage15 = 15;
    public static final int keyUsage16 = 16;
    public static final int keyUsage17 = 17;
    public static final int keyUsage18 = 18;
    public static final int keyUsage19 = 19;
    public static final int keyUsage20 = 20;
    public static final int keyUsage21 = 21;
    public static final int keyUsage22 = 22;
    public static final int keyUsage23 = 23;
    public static final int keyUsage24 = 24;
    /**
     * Each label is the last byte of the five-byte derivation input, usage followed by label, and
     * chooses which key is derived. As bytes, -103, -86 and 85 are 0x99, 0xAA and 0x55. encrypt
     * and decrypt use the encryption and integrity labels.
     */
    public static final byte checksumKeyLabel = -103;
    public static final byte encryptionKeyLabel = -86;
    public static final byte integrityKeyLabel = 85;
    /**
     * Every encrypted message starts with a confounder of this many random bytes, and macLength
     * MAC bytes are appended after the cipher text.
     */
    public static final int confounderLength = 16;
    public static final int macLength = 12;
    public static final int checksumLength = 12;
    public static final int defaultIterations = 4096;
    /**
     * pbkdf2 uses the caller's count only when it is below this limit. A count of 1000000 or more
     * falls back to defaultIterations.
     */
    public static final int maxIterations = 1000000;
    /**
     * Shared by hmacWithMac and hmacSha1Truncated. Both are static synchronized, so the class lock
     * stops another thread from swapping the Mac during a computation.
     */
    public static Mac macInstance;
    public static final int keyLength = 16;
    public static final int seedLength = 16;
    /**
     * Fixed inputs: the derivation constant applied to the PBKDF2 output, and a default IV of 16
     * zero bytes used whenever a caller passes none.
     */
    private static final byte[] kerberosConstant;
    private static final byte[] zeroIv;
    private static HexDumpEncoder hexEncoder;
    private static Charset charset;
    private static String debugTag;
    /**
     * Holds the plain text of the last successful decrypt on this instance, and each decrypt
     * replaces it. decryptedData reads it back.
     */
    private byte[] decryptedBytes = null;
    // Obfuscated string table, decoded at class initialization
    private static String[] messages = {decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
            decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt(""))))};

    static {
        kerberosConstant = new byte[]{'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'}; // the constant "kerberos" of the string-to-key (RFC 3962, 4)
        zeroIv = new byte[16];
        hexEncoder = new HexDumpEncoder();
        // pbkdf2 uses this charset for the password and salt bytes. Because the lookup runs in the
        // static initializer, a charset name Charset.forName rejects makes class initialization
        // fail.
        charset = Charset.forName(decodeString(charsOf(decodeStringAlt(charsOfAlt("")))));
        debugTag = decodeString(charsOf(decodeStringAlt(charsOfAlt(""))));
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int eType() {
        return 17;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] decryptedData(byte[] data) {
        return this.decryptedBytes;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int confounderSize() {
        return confounderLength;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int minimumPadSize() {
        return 0;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int blockSize() {
        return 16;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public byte[] calculateChecksum(byte[] basekey, int keyusage) throws KrbCryptoException {
        return null;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int checksumSize() {
        return -1;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int checksumType() {
        return -1;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int keyType() {
        return 17;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int keySize() {
        return keyLength;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[14]);
        return null;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[14]);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[14]);
        return null;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[14]);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        // Passing a null ivec makes the four-argument decrypt use zeroIv.
        decrypt(msg, key, null, usage);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        byte[] keybytes = null;
        byte[] signkey = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]).out(Krb5Debug.CRYPTO, debugTag + messages[22] + usage);
        }
        // Argument checks run before any key is derived.
        validateArgs(msg, key, ivec, usage);
        // A message shorter than the 12-byte MAC cannot be split. Anything of 12 bytes or more
        // goes on, and a plain text too short for the confounder is caught after the MAC check.
        if (msg.length < macLength) {
            I18NException.throwIllegalArgumentException(messages[25]);
        }
        if (ivec == null) {
            ivec = zeroIv;
        }
        try {
            // The derivation input is five bytes: the usage as four big-endian bytes, then a label
            // byte. For example, usage 3 with encryptionKeyLabel gives 00 00 00 03 AA. Only byte 4
            // changes between the two derivations.
            byte[] localizedUsage = new byte[5];
            putIntBigEndian(usage, localizedUsage);
            // Everything before the last 12 bytes is cipher text. For example, a 60-byte msg
            // splits into 48 bytes of cipher text and a 12-byte MAC.
            int macOffset = msg.length - macLength;
            byte[] ciphertext = new byte[macOffset];
            System.arraycopy(msg, 0, ciphertext, 0, macOffset);
            localizedUsage[4] = encryptionKeyLabel;
            keybytes = deriveKey(key, localizedUsage);
            byte[] plaintext = aesCtsCrypt(ciphertext, ivec, keybytes, Cipher.DECRYPT_MODE);
            byte[] msgchecksum = new byte[macLength];
            System.arraycopy(msg, macOffset, msgchecksum, 0, macLength);
            localizedUsage[4] = integrityKeyLabel;
            signkey = deriveKey(key, localizedUsage);
            // The MAC is recomputed over the decrypted plain text, confounder included, with the
            // integrity key, which is how encrypt computes it.
            byte[] mychecksum = hmacWithMac(plaintext, signkey, Mac.getInstance(messages[6]));
            // MessageDigest.isEqual does not stop at the first differing byte. A mismatch ends
            // with code 31, and no plain text is kept.
            if (!MessageDigest.isEqual(mychecksum, msgchecksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
                    debug.out(Krb5Debug.CRYPTO, debugTag + messages[26]);
                    debug.out(Krb5Debug.CRYPTO, debugTag + messages[23] + new HexDumpEncoder().encodeBuffer(msgchecksum));
                }
                throw new KrbApErrException(31);
            }
            // After the MAC check passes, a plain text shorter than the 16-byte confounder is
            // still rejected with code 31.
            if (plaintext.length < confounderLength) {
                throw new KrbApErrException(31, messages[27], null);
            }
            // Drops the confounder: for example, 48 bytes of plain text leave 32 bytes of data.
            this.decryptedBytes = new byte[plaintext.length - confounderLength];
            System.arraycopy(plaintext, confounderLength, this.decryptedBytes, 0, this.decryptedBytes.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
                String hexString = hexEncoder.encodeBuffer(this.decryptedBytes);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[24] + hexString);
            }
        } catch (KrbCryptoException | KrbApErrException e) {
            throw e;
        } catch (Exception e2) {
            throw new KrbCryptoException(e2.toString(), true);
        } finally {
            // Both derived keys are zeroed on every exit, success or failure. The null checks
            // cover exits before a key was derived.
            if (keybytes != null) {
                Arrays.fill(keybytes, (byte) 0);
            }
            if (signkey != null) {
                Arrays.fill(signkey, (byte) 0);
            }
        }
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key, int usage) throws KrbCryptoException {
        // Passing a null ivec makes the four-argument encrypt use zeroIv.
        return encrypt(msg, key, null, usage);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        byte[] keybytes = null;
        byte[] signkey = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]).out(Krb5Debug.CRYPTO, debugTag + messages[8] + usage);
        }
        validateArgs(msg, key, ivec, usage);
        if (ivec == null) {
            ivec = zeroIv;
        }
        try {
            // Both keys are derived up front from the same five bytes, with only the label byte
            // changed, so they differ by usage and by purpose.
            byte[] byteUsage = new byte[5];
            putIntBigEndian(usage, byteUsage);
            byteUsage[4] = encryptionKeyLabel;
            keybytes = deriveKey(key, byteUsage);
            byteUsage[4] = integrityKeyLabel;
            signkey = deriveKey(key, byteUsage);
            // A fresh random confounder is drawn for each call, so the same message under the same
            // key gives a different cipher text each time.
            byte[] conf = Confounder.randomBytes(confounderLength);
            byte[] confPlusMsg = new byte[conf.length + msg.length];
            System.arraycopy(conf, 0, confPlusMsg, 0, conf.length);
            System.arraycopy(msg, 0, confPlusMsg, conf.length, msg.length);
            byte[] ciphertext = aesCtsCrypt(confPlusMsg, ivec, keybytes, Cipher.ENCRYPT_MODE);
            // The MAC covers the plain confounder and message, not the cipher text, and decrypt
            // recomputes it the same way.
            byte[] hmac = hmacWithMac(confPlusMsg, signkey, Mac.getInstance(messages[6]));
            // The output is the cipher text followed by the MAC, so decrypt can split off the last
            // macLength bytes.
            byte[] out = new byte[ciphertext.length + hmac.length];
            System.arraycopy(ciphertext, 0, out, 0, ciphertext.length);
            System.arraycopy(hmac, 0, out, ciphertext.length, hmac.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
                String hexString = hexEncoder.encodeBuffer(out);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[7] + hexString);
            }
            return out;
        } catch (KrbCryptoException e) {
            // Only KrbCryptoException is rethrown as it is; every other exception becomes a
            // KrbCryptoException.
            throw e;
        } catch (Exception e2) {
            throw new KrbCryptoException(e2.toString(), true);
        } finally {
            if (keybytes != null) {
                Arrays.fill(keybytes, (byte) 0);
            }
            if (signkey != null) {
                Arrays.fill(signkey, (byte) 0);
            }
        }
    }

    /**
     * Rejects, in this order: a null message, a null key, a key that is not 16 bytes, and an ivec
     * that is neither null nor 16 bytes. messages[18] and messages[16] receive the expected and
     * actual lengths as arguments.
     */
    private void validateArgs(byte[] msg, byte[] key, byte[] ivec, int usage) {
        if (msg == null) {
            I18NException.throwIllegalArgumentException(messages[17]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[15]);
        }
        if (key.length != keyLength) {
            I18NException.throwIllegalArgumentException(messages[18], new Integer[]{new Integer(keyLength), new Integer(key.length)});
        }
        if (ivec != null && ivec.length != 16) {
            I18NException.throwIllegalArgumentException(messages[16], new Integer[]{new Integer(16), new Integer(ivec.length)});
        }
    }

    /**
     * Encrypts or decrypts, as the Cipher mode 'what' selects, with the transformation named in
     * messages[0], using zeroIv when ivec is null. Every failure becomes a KrbCryptoException.
     * deriveKey uses this to encrypt its single 16-byte block.
     */
    public static final byte[] aesCbcCrypt(byte[] msg, byte[] ivec, byte[] key, int what) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(messages[0]);
            SecretKeySpec skey = new SecretKeySpec(key, messages[0]);
            if (ivec == null) {
                ivec = zeroIv;
            }
            cipher.init(what, skey, new IvParameterSpec(ivec), new SecureRandom());
            byte[] out = cipher.doFinal(msg);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[2]);
            }
            return out;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /**
     * Works like aesCbcCrypt but uses the transformation named in messages[13]. encrypt and
     * decrypt use it for message bodies, and with crypto debugging on it logs the whole result in
     * hex.
     */
    public static final byte[] aesCtsCrypt(byte[] msg, byte[] ivec, byte[] key, int what) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(messages[13]);
            SecretKeySpec skey = new SecretKeySpec(key, messages[0]);
            if (ivec == null) {
                ivec = zeroIv;
            }
            cipher.init(what, skey, new IvParameterSpec(ivec), new SecureRandom());
            byte[] out = cipher.doFinal(msg);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
                String hexString = hexEncoder.encodeBuffer(out);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[2] + hexString);
            }
            return out;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /**
     * Installs the given Mac as the shared macInstance and computes the MAC while still holding
     * the class lock. The nested call takes the same reentrant lock, so no thread can replace the
     * Mac between the two steps.
     */
    static final synchronized byte[] hmacWithMac(byte[] data, byte[] key, Mac mac) throws KrbCryptoException {
        macInstance = mac;
        return hmacSha1Truncated(data, key);
    }

    // HMAC of the data under the given key, truncated to 12 bytes
    static final synchronized byte[] hmacSha1Truncated(byte[] data, byte[] key) throws KrbCryptoException {
        SecretKeySpec skey = null;
        byte[] out = null;
        try {
            skey = new SecretKeySpec(key, messages[12]);
            // init re-keys the shared Mac, so no state from an earlier call carries over.
            macInstance.init(skey);
            macInstance.update(data);
            out = macInstance.doFinal();
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        // Keeps the first 12 bytes of the full MAC and zeroes the full output afterwards.
        byte[] result = new byte[macLength];
        System.arraycopy(out, 0, result, 0, macLength);
        Arrays.fill(out, (byte) 0);
        if (result.length != macLength) {
            throw new KrbCryptoException(messages[11], new Integer[]{new Integer(result.length), new Integer(macLength)});
        }
        return result;
    }

    /**
     * Writes only bytes 0 to 3 and leaves the rest of the array alone, which lets the caller's
     * fifth byte hold a label. For example, 258 becomes 00 00 01 02.
     */
    static final void putIntBigEndian(int value, byte[] byteArray) {
        byteArray[0] = (byte) (value >>> 24);
        byteArray[1] = (byte) (value >>> 16);
        byteArray[2] = (byte) (value >>> 8);
        byteArray[3] = (byte) value;
    }

    /**
     * Uses the same big-endian layout as putIntBigEndian, but in a new four-byte array with no
     * label byte.
     */
    private static final byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) (value >>> 24);
        result[1] = (byte) (value >>> 16);
        result[2] = (byte) (value >>> 8);
        result[3] = (byte) value;
        return result;
    }

    /**
     * Turns a password into a 16-byte key. It runs PBKDF2 over the charset-encoded password and
     * salt to produce 16 bytes, then passes them to deriveKey with "kerberos" as the input.
     */
    public static final byte[] pbkdf2(String password, String salt, int iterations) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(messages[9]);
        }
        int iter = iterations < maxIterations ? iterations : defaultIterations;
        charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        byte[] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.getBytes(charset);
        }
        byte[] passwordBytes = password.getBytes(charset);
        Mac mac = null;
        try {
            mac = Mac.getInstance(messages[6]);
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        // keyLength * 8 is 128 bits, so pbkdf2Core returns 16 bytes, exactly the size deriveKey
        // requires of a base key.
        byte[] tkey = pbkdf2Core(mac, passwordBytes, saltBytes, iter, keyLength * 8);
        byte[] key = deriveKey(tkey, kerberosConstant);
        return key;
    }

    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        // Uses no salt and 4096 iterations.
        return pbkdf2(password, null, defaultIterations);
    }

    public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {
        return pbkdf2(password, salt, defaultIterations);
    }

    /**
     * Encodes the derivation string with the charset named in messages[5], falling back to the
     * platform default if that fails, then derives as deriveKey does.
     */
    public static final byte[] deriveKeyFromString(byte[] baseKey, String derivationStringOctet) throws KrbCryptoException {
        if (derivationStringOctet == null) {
            I18NException.throwIllegalArgumentException(messages[4]);
        }
        byte[] derivationStringBytes = null;
        try {
            derivationStringBytes = derivationStringOctet.getBytes(messages[5]);
        } catch (Exception e) {
            derivationStringBytes = derivationStringOctet.getBytes();
        }
        return deriveKey(baseKey, derivationStringBytes);
    }

    public static final byte[] deriveKeyWithUsage(byte[] baseKey, int usage) throws KrbCryptoException {
        // Uses the four big-endian usage bytes alone, with no label. For example, usage 2 gives 00
        // 00 00 02, which deriveKey folds to 16 bytes.
        return deriveKey(baseKey, intToBytes(usage));
    }

    /**
     * Derives a 16-byte key. The input is first brought to one 16-byte block by n-folding, or used
     * as it is when it already has 16 bytes. That block is then encrypted once under the base key,
     * which must itself be 16 bytes.
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] derivationStringOctet) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(messages[15]);
        }
        if (derivationStringOctet == null) {
            I18NException.throwIllegalArgumentException(messages[4]);
        }
        if (baseKey.length != keyLength) {
            I18NException.throwIllegalArgumentException(messages[18], new Integer[]{new Integer(keyLength), new Integer(baseKey.length)});
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
            debug.out(Krb5Debug.CRYPTO, debugTag + messages[19]);
            String hexString = hexEncoder.encodeBuffer(derivationStringOctet);
            debug.out(Krb5Debug.CRYPTO, debugTag + messages[21] + hexString);
        }
        byte[] nfolded = null;
        byte[] derivedKeys = new byte[seedLength];
        // Only a 16-byte input skips NFold. For example, the 8 bytes of "kerberos" or a 5-byte
        // usage input are folded out to 16 bytes.
        if (derivationStringOctet.length == 16) {
            nfolded = new byte[16];
            System.arraycopy(derivationStringOctet, 0, nfolded, 0, 16);
        } else {
            NFold nf = new NFold(derivationStringOctet);
            nfolded = nf.fold(16);
        }
        byte[] derivedBlock = null;
        // With seedLength 16 the loop runs once, for i = 0, and the first branch copies the whole
        // encrypted block. Feeding each block back as the next input applies only to a seed longer
        // than 16 bytes.
        for (int i = 0; i < seedLength; i += 16) {
            derivedBlock = aesCbcCrypt(nfolded, null, baseKey, Cipher.ENCRYPT_MODE);
            if (seedLength - i <= 16) {
                System.arraycopy(derivedBlock, 0, derivedKeys, i, seedLength - i);
            } else {
                System.arraycopy(derivedBlock, 0, derivedKeys, i, 16);
                System.arraycopy(derivedBlock, 0, nfolded, 0, 16);
            }
        }
        // Zeroes the folded input and the encrypted block, leaving the returned copy as the only
        // live result.
        Arrays.fill(nfolded, (byte) 0);
        Arrays.fill(derivedBlock, (byte) 0);
        byte[] out2 = new byte[seedLength];
        System.arraycopy(derivedKeys, 0, out2, 0, seedLength);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[1]);
            debug.out(Krb5Debug.CRYPTO, debugTag + messages[20]);
        }
        return out2;
    }

    // PBKDF2 key stretching with the given MAC
    private static byte[] pbkdf2Core(Mac mac, byte[] password, byte[] salt, int iterations, int keyLengthBits) {
        // Computes PBKDF2 block by block. For block i, U1 is the MAC of the salt followed by i as
        // four big-endian bytes, each later Uj is the MAC of Uj-1, and the block is the XOR of all
        // the U values. For example, with dkLen 16 and a 20-byte MAC, blockCount is 1 and
        // lastBlockLength is 16, so only the first 16 bytes are kept.
        int dkLen = keyLengthBits / 8;
        byte[] out = new byte[dkLen];
        try {
            int hLen = mac.getMacLength();
            int blockCount = (dkLen + hLen - 1) / hLen;
            int lastBlockLength = dkLen - ((blockCount - 1) * hLen);
            byte[] block = new byte[hLen];
            byte[] accumulated = new byte[hLen];
            // The password is the MAC key for every round, while the salt and block index go in as
            // data.
            mac.init(new SecretKeySpec(password, mac.getAlgorithm()));
            byte[] blockIndex = new byte[4];
            for (int i = 1; i <= blockCount; i++) {
                mac.update(salt);
                blockIndex[3] = (byte) i;
                blockIndex[2] = (byte) ((i >> 8) & 255);
                blockIndex[1] = (byte) ((i >> 16) & 255);
                blockIndex[0] = (byte) ((i >> 24) & 255);
                mac.update(blockIndex);
                mac.doFinal(block, 0);
                System.arraycopy(block, 0, accumulated, 0, block.length);
                // With iterations of 1 or less this loop does not run, so the block is U1 alone.
                for (int j = 2; j <= iterations; j++) {
                    mac.update(block);
                    mac.doFinal(block, 0);
                    for (int k = 0; k < block.length; k++) {
                        accumulated[k] = (byte) (accumulated[k] ^ block[k]);
                    }
                }
                if (i == blockCount) {
                    System.arraycopy(accumulated, 0, out, (i - 1) * hLen, lastBlockLength);
                } else {
                    System.arraycopy(accumulated, 0, out, (i - 1) * hLen, hLen);
                }
            }
            return out;
        } catch (GeneralSecurityException gse) {
            // Security failures become an unchecked RuntimeException, which pbkdf2 does not catch.
            throw new RuntimeException(messages[10]);
        }
    }

    /**
     * Returns the characters unchanged unless there is exactly one, in which case that character
     * is XORed with 12, the '\f' character.
     */
    private static char[] charsOf(String src) {
        char[] chars = src.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ '\f');
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 (103, 116, 126, 83 and
     * 12, repeating), then returns the interned string.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int value = chars[index];
            switch (index % 5) {
                case 0:
                    value ^= 103;
                    break;
                case 1:
                    value ^= 116;
                    break;
                case 2:
                    value ^= 126;
                    break;
                case 3:
                    value ^= 83;
                    break;
                default:
                    value ^= 12;
                    break;
            }
            chars[index] = (char) value;
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Returns the characters unchanged unless there is exactly one, in which case that character
     * is XORed with '['.
     */
    private static char[] charsOfAlt(String src) {
        char[] chars = src.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ '[');
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 (86, 48, 120, 17 and
     * 91, repeating), then returns the interned string.
     */
    private static String decodeStringAlt(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int value = chars[index];
            switch (index % 5) {
                case 0:
                    value ^= 86;
                    break;
                case 1:
                    value ^= 48;
                    break;
                case 2:
                    value ^= 120;
                    break;
                case 3:
                    value ^= 17;
                    break;
                default:
                    value ^= 91;
                    break;
            }
            chars[index] = (char) value;
            index++;
        }
        return new String(chars).intern();
    }
}
