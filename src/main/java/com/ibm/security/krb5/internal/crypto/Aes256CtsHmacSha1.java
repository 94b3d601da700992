/*
 * Implements Kerberos encryption type 18: AES with a 32-byte base key, a 16-byte random confounder
 * and a 12-byte truncated HMAC tag appended to the ciphertext. encrypt and decrypt turn the 4-byte
 * key usage plus one label byte into a separate encryption key and integrity key through
 * deriveKey, which chains AES-CBC encryptions of an n-folded constant. pbkdf2 turns a password
 * into a base key with pbkdf2Core and then runs it through deriveKey. Every cipher, MAC, charset
 * and message name is read from the static messages table, which the static initializer fills when
 * the class loads. Decrypted plaintext is kept in an instance field, and the HMAC helpers share
 * one static Mac under the class lock.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final public class Aes256CtsHmacSha1 extends EncryptionTypeBase {
	// Constants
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
     * Label bytes placed in the fifth byte of the usage block, so one base key and usage number
     * give different derived keys for checksum, encryption and integrity.
     */
    public static final byte checksumKeyLabel = (byte) 0x99;
    public static final byte encryptionKeyLabel = (byte) 0xAA;
    public static final byte integrityKeyLabel = (byte) 0x55;
    /**
     * Random bytes put in front of every plaintext and removed again after decryption; also the
     * value returned by confounderSize.
     */
    public static final int confounderLength = 16;
    /**
     * Number of leading HMAC bytes kept as the tag; decrypt treats exactly this many trailing
     * bytes of the input as the tag.
     */
    public static final int macLength = 12;
    public static final int checksumLength = 12;
    /**
     * pbkdf2 uses defaultIterations whenever it is asked for maxIterations or more.
     */
    public static final int defaultIterations = 4096;
    public static final int maxIterations = 1000000;
    /**
     * Shared Mac used by hmacSha1Truncated; it is set by hmacWithMac and is used only while the
     * class lock is held.
     */
    public static Mac macInstance = null;
    /**
     * Required length of every base key checked by validateArgs and deriveKey, and the length of
     * every key that deriveKey returns.
     */
    public static final int keyLength = 32;
    public static final int seedLength = 32;
    // the constant "kerberos" of the string-to-key (RFC 3962, 4)
    private static final byte[] kerberosConstant = {'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'};
    /**
     * IV used whenever a caller passes null, so a null IV and sixteen zero bytes give the same
     * result.
     */
    private static final byte[] zeroIv = new byte[]{
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0
    };
    /**
     * Plaintext from the most recent successful decrypt on this instance; each later decrypt
     * replaces it, so decryptedData must be read before the next call.
     */
    private byte[] decryptedBytes = null;
    /**
     * Charset used by pbkdf2 to turn the password and the salt into bytes; it is set once in the
     * static initializer.
     */
    private static Charset charset;
    private static String debugTag;

	/**
	 * Lookup table for algorithm names, debug text and error messages, indexed by position
	 * throughout the class.
	 */
	private static String[] messages;

    /**
     * Matches confounderLength, the number of bytes encrypt adds in front of the plaintext.
     */
    @Override
    public int confounderSize() {
        return confounderLength;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 16;
    }

    /**
     * This type computes no separate checksum: callers get null here and -1 from checksumSize and
     * checksumType.
     */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keySize() {
        return keyLength;
    }

    /**
     * eType and keyType both report 18.
     */
    @Override
    public int eType() {
        return 18;
    }

    @Override
    public int keyType() {
        return 18;
    }

    /**
     * Forms without a key usage are rejected, because both derived keys depend on the usage
     * number.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException { 
        I18NException.throwUnsupportedOperationException(messages[5]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[5]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException { 
        I18NException.throwUnsupportedOperationException(messages[5]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException { 
        I18NException.throwUnsupportedOperationException(messages[5]);
    }

    /**
     * Delegates with a null IV, which the four-argument form replaces with zeroIv.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        decrypt(cipherText, key, null, keyUsage);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int keyUsage) throws KrbCryptoException {
        return encrypt(data, key, null, keyUsage);
    }

    /**
     * The key argument is ignored; this returns whatever the last decrypt stored, or null if no
     * decrypt has succeeded yet.
     */
    @Override
    public final byte[] decryptedData(byte[] key) {
        return decryptedBytes;
    }

    /**
     * Expects the layout written by encrypt: encrypted confounder plus plaintext, followed by a
     * 12-byte tag. It decrypts the body first, then computes the HMAC over the recovered bytes and
     * compares it with the tag, and only a match lets the plaintext past the confounder be stored
     * in decryptedBytes.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int keyUsage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]).out(Krb5Debug.CRYPTO, debugTag + messages[11] + keyUsage);
        }
        validateArgs(cipherText, key, iv, keyUsage);

        // An input shorter than the tag cannot be split into a body and a tag; an input of exactly
        // 12 bytes gives an empty body.
        if (cipherText.length < macLength) {
            I18NException.throwIllegalArgumentException(messages[16]);
        }
        if (iv == null) {
            iv = zeroIv;
        }
        byte[] keyBytes = null;
        byte[] integrityKey = null;

        try {
            // Builds four big-endian usage bytes followed by a label byte; for example, usage 3
            // gives 00 00 00 03 followed by the encryption label.
            byte[] usage = new byte[5];
            putIntBigEndian(keyUsage, usage);
            // For a 40-byte input the offset is 28: bytes 0 to 27 are decrypted and bytes 28 to 39
            // are the tag.
            int offset = cipherText.length - macLength;
            byte[] body = new byte[offset];
            System.arraycopy(cipherText, 0, body, 0, offset);
            byte[] cipherTextWithConfounder = body;
            
            // The label byte is overwritten in the same array, so the integrity key below is
            // derived from the same usage with a different fifth byte.
            usage[4] = encryptionKeyLabel;
            keyBytes = deriveKey(key, usage);
            byte[] cipherText2 = aesCtsCrypt(cipherTextWithConfounder, iv, keyBytes, Cipher.DECRYPT_MODE);

            byte[] tagBytes = new byte[macLength];
            System.arraycopy(cipherText, offset, tagBytes, 0, macLength);
            usage[4] = integrityKeyLabel;
            integrityKey = deriveKey(key, usage);
            // The tag covers the decrypted confounder plus plaintext, not the ciphertext, so
            // decryption must run before this check.
            byte[] tagBytes2 = hmacWithMac(cipherText2, integrityKey, Mac.getInstance(messages[12]));

            // MessageDigest.isEqual compares the two tags without stopping early on a mismatch,
            // and it is false when their lengths differ.
            if (!MessageDigest.isEqual(tagBytes2, tagBytes)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                    debug.out(Krb5Debug.CRYPTO, debugTag + messages[17]);
                    debug.out(Krb5Debug.CRYPTO, debugTag + messages[13] + new HexDumpEncoder().encodeBuffer(tagBytes));
                }
                // A tag mismatch throws the Kerberos error 31 and leaves decryptedBytes unchanged
                // from the previous call.
                throw new KrbApErrException(31);
            }
            // A body shorter than the confounder cannot hold one, so it is rejected with the same
            // error code even though its tag matched.
            if (cipherText2.length < confounderLength) {
                throw new KrbApErrException(31, messages[18], null);
            }
            // Removing the 16-byte confounder: 28 decrypted bytes leave 12 bytes of plaintext.
            byte[] plainTextCrc = new byte[cipherText2.length - confounderLength];
            System.arraycopy(cipherText2, confounderLength, plainTextCrc, 0, plainTextCrc.length);
            this.decryptedBytes = plainTextCrc;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[14]);
                debug.out(Krb5Debug.CRYPTO, this.decryptedBytes);
            }
        } catch (KrbCryptoException | KrbApErrException e) {
            // Kerberos exceptions are rethrown as they are so that callers still see error 31; any
            // other failure is wrapped in a KrbCryptoException.
            throw e;
        } catch (Exception e2) {
            throw new KrbCryptoException(e2.toString(), true);
        } finally {
            // Both derived keys are wiped on every exit path, including a tag mismatch.
            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    /**
     * Derives the encryption and integrity keys from the usage, puts a fresh random confounder in
     * front of the plaintext, encrypts that buffer and appends the 12-byte HMAC of the unencrypted
     * buffer. The output is the ciphertext followed by the tag, which is the layout decrypt splits
     * apart.
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key, byte[] iv, int keyUsage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]).out(Krb5Debug.CRYPTO, debugTag + messages[31] + keyUsage);
        }
        // Unlike decrypt, an empty plaintext is accepted; the encrypted buffer then holds only the
        // confounder.
        validateArgs(plainText, key, iv, keyUsage);
        if (iv == null) {
            iv = zeroIv;
        }
        byte[] keyBytes = null;
        byte[] integrityKey = null;

        try {
            // Uses the same usage layout as decrypt: four big-endian bytes, then the label byte,
            // which is overwritten between the two derivations.
            byte[] usage = new byte[5];
            putIntBigEndian(keyUsage, usage);
            usage[4] = encryptionKeyLabel;
            keyBytes = deriveKey(key, usage);
            usage[4] = integrityKeyLabel;
            integrityKey = deriveKey(key, usage);

            // A new confounder for each call makes the ciphertext differ when the same plaintext
            // is encrypted twice under the same key and usage.
            byte[] confounderValue = Confounder.randomBytes(confounderLength);
            byte[] plainTextWithConfounder = new byte[confounderValue.length + plainText.length];
            System.arraycopy(confounderValue, 0, plainTextWithConfounder, 0, confounderValue.length);
            System.arraycopy(plainText, 0, plainTextWithConfounder, confounderValue.length, plainText.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[28] + confounderValue.length);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[26] + plainText.length);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[29] + plainTextWithConfounder.length);
            }
            byte[] cipherText = aesCtsCrypt(plainTextWithConfounder, iv, keyBytes, Cipher.ENCRYPT_MODE);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[27] + cipherText.length);
            }
            // The MAC is taken over the plaintext with its confounder, matching the check in
            // decrypt.
            byte[] tagBytes = hmacWithMac(plainTextWithConfounder, integrityKey, Mac.getInstance(messages[12]));
            // For a 5-byte plaintext the MAC covers 21 bytes and adds 12 bytes after however many
            // the cipher returned.
            byte[] cipherTextWithTag = new byte[cipherText.length + tagBytes.length];
            System.arraycopy(cipherText, 0, cipherTextWithTag, 0, cipherText.length);
            System.arraycopy(tagBytes, 0, cipherTextWithTag, cipherText.length, tagBytes.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[30]);
                debug.out(Krb5Debug.CRYPTO, cipherTextWithTag);
            }
            return cipherTextWithTag;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e2) {
            // Failures other than KrbCryptoException, such as a missing MAC algorithm, are turned
            // into a KrbCryptoException carrying the original exception text.
            throw new KrbCryptoException(e2.toString(), true);
        } finally {
            // Derived keys are wiped even when encryption fails.
            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    /**
     * Checks in order that the data and key are not null, that the key is 32 bytes, and that any
     * IV given is 16 bytes; a null IV passes and is replaced later.
     */
    private void validateArgs(byte[] data, byte[] key, byte[] iv, int keyUsage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(messages[1]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[3]);
        }
        if (key.length != keyLength) {
            Integer[] args = {new Integer(keyLength), new Integer(key.length)};
            I18NException.throwIllegalArgumentException(messages[2], args);
        }
        if (iv != null && iv.length != 16) {
            Integer[] args2 = {new Integer(16), new Integer(iv.length)};
            I18NException.throwIllegalArgumentException(messages[4], args2);
        }
    }

    /**
     * A single AES encryption or decryption with the cipher named by messages[19]; deriveKey uses
     * it to produce key material. A null IV means zeroIv, each call creates a new SecureRandom,
     * and any failure comes back as a KrbCryptoException.
     */
    public static final byte[] aesCbcCrypt(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(messages[19]);
            SecretKeySpec skey = new SecretKeySpec(key, messages[19]);
            if (iv == null) {
                iv = zeroIv;
            }
            cipher.init(mode, skey, new IvParameterSpec(iv), new SecureRandom());
            byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[20]);
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Same steps as aesCbcCrypt but with the cipher transformation named by messages[21]; the key
     * spec still uses the algorithm name from messages[19].
     */
    public static final byte[] aesCtsCrypt(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(messages[21]);
            SecretKeySpec skey = new SecretKeySpec(key, messages[19]);
            if (iv == null) {
                iv = zeroIv;
            }
            cipher.init(mode, skey, new IvParameterSpec(iv), new SecureRandom());
            byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
                debug.out(Krb5Debug.CRYPTO, debugTag + messages[20]);
                debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Both methods lock the class, and this one calls hmacSha1Truncated while still holding the
     * lock, so no other thread can replace macInstance between the assignment and its use.
     */
    final static synchronized byte[] hmacWithMac(byte[] cipherText, byte[] integrityKey, Mac m) throws KrbCryptoException {
        macInstance = m;
        return hmacSha1Truncated(cipherText, integrityKey);
    }

    /**
     * Keys the shared Mac with the integrity key, runs it over the whole input and keeps the first
     * 12 bytes. If macInstance was never set, the null dereference is caught and reported as a
     * KrbCryptoException.
     */
    final static synchronized byte[] hmacSha1Truncated(byte[] cipherText, byte[] integrityKey) throws KrbCryptoException {
        byte[] fullMac = null;
        try {
            SecretKeySpec skey = new SecretKeySpec(integrityKey, messages[9]);
            macInstance.init(skey);
            macInstance.update(cipherText);
            fullMac = macInstance.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] tagBytes = new byte[macLength];
        System.arraycopy(fullMac, 0, tagBytes, 0, macLength);
        // The untruncated MAC is wiped once the tag has been copied out.
        Arrays.fill(fullMac, (byte) 0);
        if (tagBytes.length != macLength) {
            Integer[] args = {new Integer(tagBytes.length), new Integer(macLength)};
            throw new KrbCryptoException(messages[8], args);
        }
        return tagBytes;
    }

    /**
     * Writes only dst[0] to dst[3], so dst needs at least four bytes; encrypt and decrypt pass a
     * 5-byte array and set the last byte themselves. For example, 0x01020304 becomes 01 02 03 04.
     */
    final static void putIntBigEndian(int num, byte[] dst) {
        dst[0] = (byte) (num >>> 24);
        dst[1] = (byte) (num >>> 16); 
        dst[2] = (byte) (num >>> 8); 
        dst[3] = (byte) (num);
    }

    /**
     * Same encoding as putIntBigEndian, but into a new 4-byte array with no label byte.
     */
    private static final byte[] intToBytes(int num) {
        byte[] usage = new byte[4];
        usage[0] = (byte) (num >>> 24);
        usage[1] = (byte) (num >>> 16); 
        usage[2] = (byte) (num >>> 8); 
        usage[3] = (byte) (num);
        return usage;
    }

    /**
     * Turns a password and an optional salt into a 32-byte key. It runs pbkdf2Core to get 256 bits
     * of raw key material and then passes that through deriveKey with the eight-byte kerberos
     * constant as the usage.
     */
    public static final byte[] pbkdf2(String password, String salt, int iterations) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(messages[25]);
        }
        // For example, a request for 2000000 iterations runs 4096, while 999999 runs as asked.
        if (iterations >= maxIterations) {
            iterations = defaultIterations;
        }
        Mac mac = null;
        try {
            mac = Mac.getInstance(messages[12]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        CharsetEncoder encoder = charset.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        
        byte[] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.getBytes(charset);
        }
        byte[] passwordBytes = password.getBytes(charset);
        // keyLength times 8 asks pbkdf2Core for 256 bits, which is 32 bytes and exactly the base
        // key length that deriveKey requires.
        byte[] pbkdfRawBytes = pbkdf2Core(mac, passwordBytes, saltBytes, iterations, keyLength * 8);
        return deriveKey(pbkdfRawBytes, kerberosConstant);
    }

    /**
     * Both helpers use 4096 iterations; they differ only in whether a salt is passed.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        return pbkdf2(password, null, defaultIterations);
    }

    public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {
        return pbkdf2(password, salt, defaultIterations);
    }

    /**
     * Encodes the label with the charset named by messages[6], falls back to the platform default
     * charset if that fails, and uses the bytes as the usage for deriveKey.
     */
    public static final byte[] deriveKeyFromString(byte[] baseKey, String label) throws KrbCryptoException {
        if (label == null) {
            I18NException.throwIllegalArgumentException(messages[7]);
        }
        byte[] labelBytes = null;
        try {
            labelBytes = label.getBytes(messages[6]);
        } catch (Exception e) {
            labelBytes = label.getBytes();
        }
        return deriveKey(baseKey, labelBytes);
    }

    /**
     * The 4-byte usage is not 16 bytes long, so deriveKey always n-folds it.
     */
    public static final byte[] deriveKeyWithUsage(byte[] baseKey, int usageNo) throws KrbCryptoException {
        return deriveKey(baseKey, intToBytes(usageNo));
    }

    /**
     * Produces 32 bytes of key material from a 32-byte base key and a usage block. A 16-byte usage
     * is used directly as the first input block, and any other length is folded to 16 bytes by
     * NFold. That block is encrypted under the base key, and each output is fed back as the next
     * input until seedLength bytes are collected.
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] usage) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(messages[3]);
        }
        if (usage == null) {
            I18NException.throwIllegalArgumentException(messages[7]);
        }
        if (baseKey.length != keyLength) {
            Integer[] args = {new Integer(keyLength), new Integer(baseKey.length)};
            I18NException.throwIllegalArgumentException(messages[2], args);
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
            debug.out(Krb5Debug.CRYPTO, debugTag + messages[23]);
            debug.out(Krb5Debug.CRYPTO, debugTag + messages[22]);
            debug.out(Krb5Debug.CRYPTO, usage);
        }
        byte[] seedBytes = null;
        byte[] raw = new byte[seedLength];
        byte[] protoKey = null;
        if (usage.length == 16) {
            protoKey = new byte[16];
            System.arraycopy(usage, 0, protoKey, 0, 16);
        } else {
            protoKey = new NFold(usage).fold(16);
        }
        // With seedLength 32 the loop runs twice: at i=0 the first 16 output bytes fill raw[0..15]
        // and become the next input, and at i=16 the remaining count 16 is at most 16, so the
        // second output fills raw[16..31] and the loop stops.
        for (int i = 0; i < seedLength; i += 16) {
            // Mode 1 is Cipher.ENCRYPT_MODE, and the null IV becomes zeroIv inside aesCbcCrypt.
            seedBytes = aesCbcCrypt(protoKey, null, baseKey, 1);
            if (seedLength - i <= 16) {
                System.arraycopy(seedBytes, 0, raw, i, seedLength - i);
                break;
            }
            System.arraycopy(seedBytes, 0, raw, i, 16);
            System.arraycopy(seedBytes, 0, protoKey, 0, 16);
        }
        // The intermediate blocks are wiped before the result is returned.
        Arrays.fill(protoKey, (byte) 0);
        Arrays.fill(seedBytes, (byte) 0);
        byte[] derived = new byte[seedLength];
        System.arraycopy(raw, 0, derived, 0, seedLength);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug2 = new Krb5Debug(messages[10] + Thread.currentThread().getName() + messages[15]);
            debug2.out(Krb5Debug.CRYPTO, debugTag + messages[24]);
        }
        return derived;
    }

    /**
     * Implements the PBKDF2 loop: for each block number i it computes U1 as the MAC of salt plus
     * the 4-byte big-endian i, then each further U as the MAC of the previous U, and XORs all the
     * U values together. For a 20-byte MAC and 32 output bytes, blocks is (32+20-1)/20 = 2 and
     * lastLen is 32-20 = 12.
     */
    private static byte[] pbkdf2Core(Mac mac, byte[] passwordBytes, byte[] saltBytes, int iterations, int bits) {
        byte[] pbkdfRawBytes = new byte[bits / 8];
        try {
            int hlen = mac.getMacLength();
            int blocks = ((pbkdfRawBytes.length + hlen) - 1) / hlen;
            int lastLen = pbkdfRawBytes.length - (blocks - 1) * hlen;
            byte[] block_ui = new byte[hlen];
            byte[] block_result = new byte[hlen];
            // The Mac is keyed once with the password; each doFinal resets it to that key, so
            // every chain of updates starts fresh.
            mac.init(new SecretKeySpec(passwordBytes, mac.getAlgorithm()));
            byte[] count = new byte[4];
            for (int i = 1; i <= blocks; i++) {
                mac.update(saltBytes);
                count[3] = (byte) i;
                count[2] = (byte) ((i >> 8) & 0xFF);
                count[1] = (byte) ((i >> 16) & 0xFF);
                count[0] = (byte) ((i >> 24) & 0xFF);
                mac.update(count);
                mac.doFinal(block_ui, 0);
                System.arraycopy(block_ui, 0, block_result, 0, block_ui.length);
                // With iterations of 1 or less this loop does not run, so each block is just its
                // U1.
                for (int iter = 2; iter <= iterations; iter++) {
                    mac.update(block_ui);
                    mac.doFinal(block_ui, 0);
                    for (int k = 0; k < block_ui.length; k++) {
                        block_result[k] ^= block_ui[k];
                    }
                }
                // Only the final block is cut to lastLen, so the output is exactly bits/8 bytes.
                if (i == blocks) {
                    System.arraycopy(block_result, 0, pbkdfRawBytes, (i - 1) * hlen, lastLen);
                } else {
                    System.arraycopy(block_result, 0, pbkdfRawBytes, (i - 1) * hlen, hlen);
                }
            }
            return pbkdfRawBytes;
        } catch (GeneralSecurityException e) {
            // Security exceptions from the Mac are reported as an unchecked RuntimeException with
            // a fixed message instead of the original exception.
            throw new RuntimeException(messages[0]);
        }
    }
    // Unmasks a single-character string; other strings are returned unchanged.
    private static char[] charsOf(String str) {
    	char[] s = str.toCharArray();
    	do {
    		if (s.length != 1) {
    			return s;
    		}
    	} while (s.length == 0);
    	s[0] ^= 0x22;
    	return s;
    }
    // Unmasks the characters with a repeating five-value XOR key.
    private static String decodeString(char[] s) {
    	int i = 0;
    	while (i < s.length) {
    		s[i] ^= (i % 5) == 0 ? 43 : (i % 5) == 1 ? 113 : (i % 5) == 2 ? 92 : (i % 5) == 3 ? 83 : 34;
    		i++;
    	}
    	return new String(s).intern();
    }
    static {
    	// Runs each literal through charsOfAlt, decodeStringAlt, charsOf and decodeString in that
    	// order. It fills charset, debugTag and the messages table when the class is initialized,
    	// before any method that reads them can run.
    	charset = Charset.forName(decodeString(charsOf(decodeStringAlt(charsOfAlt("")))));
    	debugTag = decodeString(charsOf(decodeStringAlt(charsOfAlt(""))));
    	messages = new String[]{
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt("")))),
    		decodeString(charsOf(decodeStringAlt(charsOfAlt("")))), decodeString(charsOf(decodeStringAlt(charsOfAlt(""))))
    	};
    }
    // Unmasks a single-character string; other strings are returned unchanged.
    private static char[] charsOfAlt(String str) {
    	char[] s = str.toCharArray();
    	do {
    		if (s.length != 1) {
    			return s;
    		}
    	} while (s.length == 0);
    	s[0] ^= 0x51;
    	return s;
    }
    // Unmasks the characters with a repeating five-value XOR key.
    private static String decodeStringAlt(char[] s) {
    	int i = 0;
    	while (i < s.length) {
    		s[i] ^= (i % 5) == 0 ? 41 : (i % 5) == 1 ? 124 : (i % 5) == 2 ? 58 : (i % 5) == 3 ? 111 : 81;
    		i++;
    	}
    	return new String(s).intern();
    }
}
