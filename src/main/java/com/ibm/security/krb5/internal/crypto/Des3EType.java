/*
 * Implements a triple-DES Kerberos encryption type whose usage-aware encrypt and decrypt derive
 * two per-usage keys, one for the cipher and one for an HMAC-SHA1 trailer. Ciphertext is laid out
 * as the encrypted confounder-plus-padded-plaintext followed by a 20-byte HMAC of that plaintext.
 * Key material flows through deriveKey and makeKey, which also back stringToKey. The variants
 * without a usage number all stop at the same unsupported-operation message. decrypt stores its
 * result in instance state that decryptedData later returns, so decrypt must run first on the same
 * instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType
    extends EncryptionTypeBase {
   
    // key usages
    public static final int KD_AS_REQ_PA_ENC_TS   = 1;
    public static final int KD_KDC_REP_TICKET     = 2;
    public static final int KD_AS_REP_ENCPART     = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY  = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH       = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY  = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM       = 10;
    public static final int KD_AP_REQ_AUTH             = 11;
    public static final int KD_AP_REP_ENCPART          = 12;
    public static final int KD_KRB_PRIV_ENCPART        = 13;
    public static final int KD_KRB_CRED_ENCPART        = 14;
    public static final int KD_KRB_SAFE_CKSUM          = 15;

    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM   = 17;
    public static final int KD_KRB_ERROR_CKSUM  = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE           = 20;
    public static final int KD_AD_ITE           = 21;

    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;

    /**
     * Fifth byte of the usage constant fed to deriveKey; encrypt and decrypt append KD_ENCRYPTION
     * for the cipher key and KD_INTEGRITY for the HMAC key.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;

    /**
     * 24 bytes form three 8-byte DES keys; makeKey builds them from 21 bytes, 7 per key.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    /**
     * Length of the HMAC trailer that encrypt appends and decrypt splits off the end of its input.
     */
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Exactly BLOCK_SIZE long, so deriveKey copies it as the constant instead of folding it.
     */
    private static final byte[] KERBEROS;
    /**
     * Substituted whenever a null ivec reaches encrypt, decrypt or des3encrypt.
     */
    private static final byte[] ZERO_IV;
    /**
     * Prefix for every debug message; assigned in the static block.
     */
    private static String DES3;
    /**
     * Written only by a decrypt that passes the HMAC and length checks, and returned by
     * decryptedData. A failed decrypt leaves the previous value, and it stays null until the first
     * success on this instance.
     */
    private byte[] decrypted = null;
    private static String[] encodedStrings = new String[]{
         fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       , fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))))
       };

    static {
        // the constant "kerberos" of the string-to-key (RFC 3961, 6.3.1)
        KERBEROS = new byte[]{
            'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'};
        ZERO_IV = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0}; 

        // Built with the same helper chain as the table entries.
        DES3 = fromObfuscatedChars(toObfuscatedChars(fromOtherChars(toOtherChars(""))));
     }

    /**
     * Returns the encryption type.
     */
    @Override
    @SuppressWarnings("static-method")
	public int eType() {
        return 16;
    }

    /**
     * Decrypted data from the most recent decryption, without the
     * leading confounder.
     */
    @Override
    public final byte[] decryptedData(byte[] content) {
        // The argument is not read. The result is the plaintext kept by the last successful
        // decrypt, with the confounder removed but any zero padding added by encrypt still
        // present.
        return decrypted;
    }

    /**
     * Obtain the size of the confounder. The confounder is an
     * extra block of random bytes at the beginning of the plaintext.
     */
    @Override
    @SuppressWarnings("static-method")
	public int confounderSize() {
        // Matches the 8 random bytes that encrypt prepends and decrypt strips.
        return BLOCK_SIZE;
    }

    /**
     * No minimum padding is required.
     */
    @Override
    @SuppressWarnings("static-method")
	public int minimumPadSize() { return 0; }

    /**
     * Return the block size of the cipher.
     */
    @Override
    @SuppressWarnings("static-method")
	public int blockSize() { return BLOCK_SIZE; }

    /**
     * Checksums are not computed by this type; always returns null.
     *
     * @param  data   the byte array contains the data
     * @param  usage  the usage encryption type
     * @return null
     */
    @Override
    public byte[] calculateChecksum(byte[] data, int usage)
        throws KrbCryptoException {
        return null;
    }

    /**
     * Size of the checksum; -1 since no checksum is provided.
     */
    @Override
    @SuppressWarnings("static-method")
	public int checksumSize() {
        return -1;
    }

    /**
     * 
     * Returns checksum type; -1 since no checksum is provided.
     */
    @Override
    @SuppressWarnings("static-method")
	public int checksumType() {
        return -1;
    }

    /**
     * Returns key type.
     */
    @Override
    @SuppressWarnings("static-method")
	public int keyType() {
        return 16;
    }

    /**
     * Returns the length of encryption seed.
     */
    @Override
    @SuppressWarnings("static-method")
	public int keySize() {
        return KEY_SIZE;
    }

    /**
     * Not supported; a key usage is required.
     */
    @Override
    public final byte[] encrypt(byte[] cleartext, byte[] keySeed)
        throws KrbCryptoException {
        // Without a usage number no per-usage key can be derived, so every variant lacking one
        // hands the message at index 13 to the unsupported-operation helper.
        I18NException.throwUnsupportedOperationException(encodedStrings[13]);
        return null;
    }

    /**
     * Not supported; a key usage is required.
     */
    @Override
    public final void decrypt(byte[] cipher, byte[] keySeed)
        throws KrbApErrException,
               KrbCryptoException {

        I18NException.throwUnsupportedOperationException(encodedStrings[13]);
    }

    /**
     * Encryption with the given key usage and a zero initialization vector.
     */
    @Override
    public final byte[] encrypt(byte[] cleartext, byte[] keySeed,
                                int usage)
        throws KrbCryptoException {
       // The null ivec is replaced with ZERO_IV inside the four-argument encrypt.
       return encrypt(cleartext, keySeed, null, usage);
    }

    /**
     * Not supported; a key usage is required.
     */
    @Override
    public final byte[] encrypt(byte[] cleartext, byte[] keySeed,
                                byte[] ivec)
        throws KrbCryptoException {
       I18NException.throwUnsupportedOperationException(encodedStrings[13]);
       return null;
    }

    /**
     * Not supported; a key usage is required.
     */
    @Override
    public final void decrypt(byte[] cipher, byte[] keySeed,
                              byte[] ivec)
        throws KrbApErrException,
               KrbCryptoException {
       I18NException.throwUnsupportedOperationException(encodedStrings[13]);
    }

    /**
     * Decryption with the given key usage and a zero initialization vector.
     */
    @Override
    public final void decrypt(byte[] cipher, byte[] keySeed,
                              int usage)
        throws KrbApErrException,
               KrbCryptoException {
       // The null ivec becomes ZERO_IV inside the four-argument decrypt, and the result goes to
       // the decrypted field.
       decrypt(cipher, keySeed, null, usage);
    }

    /**
     * DES3 decryption using the JCE provider. The trailing HMAC-SHA1 is
     * verified and the confounder is removed; the result is available
     * from decryptedData().
     *
     * @param  cipher        the message to be decrypted, followed by its HMAC.
     * @param  keySeed       the secret key.
     * @param  ivec          the initialization vector, or null for zeros.
     * @param  usage         the usage number
     *
     * @exception  KrbApErrException  if integrity check failed.
     * @exception  KrbCryptoException
     */
    @Override
    public final void decrypt(byte[] cipher, byte[] keySeed,
                              byte[] ivec, int usage)
        throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
            debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[22] + usage);
        }

        // Validates the input, a 24-byte key and an optional 8-byte ivec before any key is
        // derived; usage itself is not range-checked.
        checkInputs(cipher, keySeed, ivec, usage);

        // check HMAC
        if (cipher.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(encodedStrings[19]);

        // From here on a null ivec means the all-zero vector.
        if (ivec == null)
            ivec = ZERO_IV;

        byte[] dkey = null;        // derived key for encryption
        byte[] iKey = null;        // derived key for integrity

        try {
            // 
            // Derive the key protecting a ciphertext EK(m), for
            // encryption, and the key protecting a checksum CKSUM,
            // for integrity.
            //
		    byte[] usageBytes = new byte[5];		   
	        // Bytes 0 to 3 take the usage big-endian and byte 4 is set per key below, so usage 12
	        // gives 00 00 00 0C AA for the cipher key and 00 00 00 0C 55 for the HMAC key.
	        intToBytesMSBF(usage, usageBytes);

            // Everything before the last 20 bytes is ciphertext, so a 52-byte input yields 32
            // ciphertext bytes and a 20-byte HMAC.
            final int dataSize = cipher.length - SHA1_DIGEST_SIZE;
            byte[] data = new byte[dataSize];
            System.arraycopy(cipher, 0, data, 0, dataSize);

            usageBytes[4] = KD_ENCRYPTION;
            // The cipher key must be derived before byte 4 is overwritten with KD_INTEGRITY
            // further down.
            dkey = deriveKey(keySeed, usageBytes);

            //
            // Decrypt EK(m).
            //

            byte[] decryptData = des3encrypt(data, ivec, dkey, Cipher.DECRYPT_MODE);

            //
            // Extract the received HMAC
            //

            byte[] hmac = new byte[SHA1_DIGEST_SIZE];
            // Copies the received HMAC trailer for comparison with the recomputed value.
            System.arraycopy(cipher, dataSize, hmac, 0, SHA1_DIGEST_SIZE);

            // create iKey
            usageBytes[4] = KD_INTEGRITY;
            // Reuses the same 5-byte buffer with only the last byte changed, giving a second key
            // from the same usage.
            iKey = deriveKey(keySeed, usageBytes);

            // The HMAC covers the decrypted confounder, data and padding, the same bytes encrypt
            // hashed, so verification can only happen after decryption.
            byte[] CHMAC = hmacSha1(decryptData, iKey);

            // Compares the whole arrays; any difference, including length, aborts before the
            // decrypted field is updated.
            if (!MessageDigest.isEqual(CHMAC, hmac)) {
            	if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            	    Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
            		krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[23]);
            		krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[20] + new HexDumpEncoder().encodeBuffer(hmac));
            	}
                throw new KrbApErrException(31);
            }

            // Remove the confounder.
            if (decryptData.length < 8)
                throw new KrbApErrException(31, encodedStrings[24], null);

            // Drops the 8-byte confounder, so 32 decrypted bytes leave 24. Zero padding from
            // encrypt is not removed and stays at the end.
            int cdata_len = decryptData.length - 8;
            byte[] cdata = new byte[cdata_len];
            System.arraycopy(decryptData, 8, cdata, 0, cdata_len);
            decrypted = cdata;

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
            	krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[21] );
            }
        } catch (KrbCryptoException | KrbApErrException kce) {
           throw kce;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Runs on success and on every exception path, so the derived keys are overwritten
            // once the method returns or throws.
            if (dkey != null)
               Arrays.fill(dkey, (byte)0);
            if (iKey != null)
               Arrays.fill(iKey, (byte)0);
        }
    }

    /**
     * DES3 encryption using the JCE provider. A random confounder is
     * prepended and the plaintext is zero-padded to the block size; the
     * HMAC-SHA1 of that padded plaintext is appended to the ciphertext.
     */
    @Override
    public final byte[] encrypt(byte[] cleartext, byte[] keySeed,
                                byte[] ivec, int usage)
        throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
            debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[28] + usage);
        }

        // Checks the cleartext, key length and optional ivec before any key material is produced.
        checkInputs(cleartext, keySeed, ivec, usage);

        if (ivec == null)
            ivec = ZERO_IV;

        byte[] dkey = null;        // derived key for encryption
        byte[] iKey = null;        // derived key for integrity

        try {
		    byte[] usageBytes = new byte[5];		   
	        intToBytesMSBF(usage, usageBytes);

            // Derives both keys up front from one buffer, switching only byte 4 between
            // KD_ENCRYPTION and KD_INTEGRITY.
            usageBytes[4] = KD_ENCRYPTION;
            dkey = deriveKey(keySeed, usageBytes);

            usageBytes[4] = KD_INTEGRITY;
            iKey = deriveKey(keySeed, usageBytes);

            // pad the plaintext to a multiple of the block size
            int padSize = 0;
            // Pads to a multiple of 8. With 13 bytes the remainder is 5, so the pad is 3 and
            // plainText is 8+13+3 = 24 bytes. With 16 bytes the pad is 0, and empty cleartext
            // leaves just the 8 confounder bytes.
            int remainder = cleartext.length % BLOCK_SIZE;
            if (remainder != 0)
                padSize = BLOCK_SIZE - remainder;

            // A fresh confounder each call makes equal cleartexts encrypt differently under the
            // same key and ivec.
            byte[] confounder = Confounder.randomBytes(8);
            byte[] plainText = new byte[confounder.length + cleartext.length + padSize];
            System.arraycopy(confounder, 0, plainText, 0, confounder.length);
            System.arraycopy(cleartext, 0, plainText, confounder.length, cleartext.length);
            if (padSize != 0)
                Arrays.fill(plainText, confounder.length + cleartext.length, plainText.length, (byte)0);

            // Encryption and HMAC use the same plainText buffer, which decrypt relies on when it
            // recomputes the HMAC after decrypting.
            byte[] encryptData = des3encrypt(plainText, ivec, dkey, Cipher.ENCRYPT_MODE);
            byte[] hmac = hmacSha1(plainText, iKey);

            // Ciphertext followed by the 20-byte HMAC; decrypt splits at length minus
            // SHA1_DIGEST_SIZE.
            byte[] result = new byte[encryptData.length + hmac.length];
            System.arraycopy(encryptData, 0, result, 0, encryptData.length);
            System.arraycopy(hmac, 0, result, encryptData.length, hmac.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
            	krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[29]);
            	krb5debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch (KrbCryptoException kce) {
           throw kce;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (dkey != null)
               Arrays.fill(dkey, (byte)0);
            if (iKey != null)
               Arrays.fill(iKey, (byte)0);
        }
    }

    /**
     * Shared by encrypt and decrypt, so the first parameter holds cleartext or ciphertext
     * depending on the caller. A null ivec is accepted, and usage is not examined.
     */
    private void checkInputs(byte[] cipher, byte[] keySeed,
                                    byte[] ivec, int usage) {
        if (cipher == null)
           I18NException.throwIllegalArgumentException(encodedStrings[8]);

        if (keySeed == null)
           I18NException.throwIllegalArgumentException(encodedStrings[10]);

        if (keySeed.length != KEY_SIZE)
           I18NException.throwIllegalArgumentException(
              encodedStrings[9],
              new Integer[] {new Integer(KEY_SIZE), new Integer(keySeed.length)});

        if (ivec != null && ivec.length != BLOCK_SIZE)
           I18NException.throwIllegalArgumentException(
              encodedStrings[11],
              new Integer[] {new Integer(BLOCK_SIZE), new Integer(ivec.length)});
    }

    /**
     * Works in both directions, chosen by mode, and is also the block step of deriveKey, which
     * passes a null ivec. The transformation name comes from table entry 16 and the key algorithm
     * from entry 18. Any provider failure is rethrown as KrbCryptoException carrying the original
     * toString.
     */
    public static final byte[] des3encrypt(byte[] cipher, byte[] ivec, byte[] keySeed,
                                           int mode)
        throws KrbCryptoException {

        try {
            // Initialize the cipher.
            Cipher des3 = Cipher.getInstance(encodedStrings[16]);
            SecretKeySpec des3Key = new SecretKeySpec(
                               keySeed, encodedStrings[18]);
            // Null becomes the all-zero vector, which deriveKey depends on.
            if (ivec == null)
               ivec = ZERO_IV;
            des3.init(mode, des3Key, new IvParameterSpec(ivec), new SecureRandom());

            // Do the final encryption.
            byte[] encipher = des3.doFinal(cipher);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
            	krb5debug.out(Krb5Debug.CRYPTO,DES3 + encodedStrings[17] );
            }
            return encipher;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Use JCE to do SHA1-HMAC.
     *
     */
    static final byte[] hmacSha1(byte[] text, byte[] key)
        throws KrbCryptoException {
        //
        // Resolve the HMAC algorithm.
        //
        byte[] hmac = null;
        try {
        	// The Mac algorithm and key algorithm names come from table entries 4 and 1.
        	Mac sha1HMac = Mac.getInstance(encodedStrings[4]);
        	SecretKeySpec hmacKey = new SecretKeySpec(key, encodedStrings[1]);

        	sha1HMac.init(hmacKey);

        	// Do the final computation.
        	sha1HMac.update(text);
        	// The length is checked against 20 below because encrypt and decrypt depend on a fixed
        	// 20-byte trailer.
        	hmac = sha1HMac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

        // sanity
        if (hmac.length != SHA1_DIGEST_SIZE)
            throw new KrbCryptoException(encodedStrings[5], new Integer[] {new Integer(hmac.length), new Integer(SHA1_DIGEST_SIZE)});
 
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
        	krb5debug.out(Krb5Debug.CRYPTO,DES3 + encodedStrings[2] );
        	krb5debug.out(Krb5Debug.CRYPTO, hmac);
        }

        return hmac;
    }

     /**
	  * Converts an int to 4 bytes ( Big Endian notation )
      * @param i - integer to be converted to a byte array
      * @param byteArray - a buffer to be filled by the 4 bytes of the integer
      *  
      */
    static final void intToBytesMSBF(int i, byte[] byteArray) {
        // Writes only indexes 0 to 3, big-endian, and leaves later bytes alone, which is why
        // encrypt and decrypt can keep byte 4 for the key-type constant. For example 0x0102 gives
        // 00 00 01 02, and -1 gives FF FF FF FF.
        byteArray[0] = (byte)(i >>> 24);
        byteArray[1] = (byte)(i >>> 16);
        byteArray[2] = (byte)(i >>> 8);
        byteArray[3] = (byte)i;
	}
	
    /**
     * Allocating form used by deriveKey(byte[], int); its 4-byte result is later folded to 8
     * bytes.
     */
    private static final byte[] intToBytesMSBF(int i) {
		byte[] byteArray = new byte[4];

        byteArray[0] = (byte)(i >>> 24);
        byteArray[1] = (byte)(i >>> 16);
        byteArray[2] = (byte)(i >>> 8);
        byteArray[3] = (byte)i;
		return byteArray;
	}

    /**
     * The default string-to-key.
     */
    public static final byte[] stringToKey(String str)
        throws KrbCryptoException {

        if (str == null)
           I18NException.throwIllegalArgumentException(encodedStrings[12]);

        // Folds the string to 21 bytes, the input size makeKey requires.
        NFold folded = new NFold(str);
        byte[] foldedBytes = folded.fold(NFOLD_SIZE);

        // Expands the 21 folded bytes to a 24-byte key, then derives the final key from it with
        // the 8-byte KERBEROS constant.
        byte[] result = makeKey(foldedBytes);
        return deriveKey(result, KERBEROS);
    }

    public static final byte[] stringToKey(String str, String salt)
        throws KrbCryptoException {

        // The salt is appended to the password, and a null salt behaves as if none was given.
        if (salt != null)
           return stringToKey(str + salt);
        else
           return stringToKey(str);
    }

    /**
     * Derive key: Used to derive a key for a particular use of the
     * encryption mechanism from a base key using a usage value.
     */
    public static final byte[] deriveKey(byte[] baseKey, String constStr)
        throws KrbCryptoException {

        if (constStr == null)
           I18NException.throwIllegalArgumentException(encodedStrings[7]);

        byte[] constant = null; 
        try {
            // Encodes with the charset named in table entry 6, and on any exception falls back to
            // the platform default, so on that path the bytes can vary by platform.
            constant = constStr.getBytes(encodedStrings[6]);
         }
         catch (Exception e) {
            constant = constStr.getBytes();
         }
         return deriveKey(baseKey, constant);
    }

    public static final byte[] deriveKey(byte[] baseKey, int constant)
        throws KrbCryptoException {

        // A 4-byte constant never equals BLOCK_SIZE, so deriveKey always folds it to 8 bytes.
        return deriveKey(baseKey, intToBytesMSBF(constant));    
    }

    public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
        throws KrbCryptoException {

        if (baseKey == null)
           I18NException.throwIllegalArgumentException(encodedStrings[10]);

        if (constant == null)
           I18NException.throwIllegalArgumentException(encodedStrings[7]);

        // Base keys must be exactly 24 bytes, matching the key des3encrypt uses for each block.
        if (baseKey.length != KEY_SIZE)
           I18NException.throwIllegalArgumentException(
              encodedStrings[9],
              new Integer[] {new Integer(KEY_SIZE), new Integer(baseKey.length)});
 
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
        	krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[26]);
        	krb5debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[25]);
        	krb5debug.out(Krb5Debug.CRYPTO, constant);
        }

        byte[] key = null;
        byte[] nFoldedConstant = null;

        // Collects 21 output bytes, the input size makeKey needs.
        byte[] plainText = new byte[NFOLD_SIZE];

        // 8-byte constants such as KERBEROS are used as they are; others are folded to 8, such as
        // the 5-byte usage constants or the 4-byte int form.
        if (constant.length == BLOCK_SIZE) {
           nFoldedConstant = new byte[BLOCK_SIZE];
           System.arraycopy(constant, 0, nFoldedConstant, 0, BLOCK_SIZE);
        }
        else {
           NFold foldedObj = new NFold(constant);
           nFoldedConstant = foldedObj.fold(BLOCK_SIZE);
        }
        
        // Each pass encrypts the previous output block and feeds it back. The loop runs three
        // times: at i = 0 and 8 it copies 8 bytes, and at i = 16 only 21 - 16 = 5 bytes remain, so
        // it copies 5 and stops.
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
        {
           key = des3encrypt(nFoldedConstant, null, baseKey,
                             Cipher.ENCRYPT_MODE);
           if ((NFOLD_SIZE - i) <= BLOCK_SIZE) {
              System.arraycopy(key, 0, plainText, i, (NFOLD_SIZE - i));
              break;    
           }
           System.arraycopy(key, 0, plainText, i, BLOCK_SIZE);
           System.arraycopy(key, 0, nFoldedConstant, 0, BLOCK_SIZE);
        }
        // Clears the intermediate blocks before expanding, leaving only plainText and the derived
        // key.
        Arrays.fill(nFoldedConstant, (byte)0);
        Arrays.fill(key, (byte)0);

        // Turns the 21 collected bytes into the 24-byte result.
        byte[] derivedKey = makeKey(plainText);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[0]);
        	krb5debug.out(Krb5Debug.CRYPTO,DES3 + encodedStrings[27]);
        }

        return derivedKey;    
    }

    private static final byte[] makeKey(byte[] data) {

        if (data == null)
           I18NException.throwIllegalArgumentException(encodedStrings[14]);
        
        // Accepts exactly 21 bytes, because the loop reads three runs of 7.
        if (data.length != NFOLD_SIZE)
           I18NException.throwIllegalArgumentException(
              encodedStrings[15], 
              new Integer[] {new Integer(data.length), new Integer(NFOLD_SIZE)});
        byte[] rawKey = new byte[KEY_SIZE];
        
        // Runs KEY_SIZE / BLOCK_SIZE = 3 times, once per DES key.
        for (int i = 0; i < (KEY_SIZE / BLOCK_SIZE); i++) {
           // Group i takes data[i*7 .. i*7+6] into rawKey[i*8 .. i*8+6]; for i = 1 that is
           // data[7..13] into rawKey[8..14].
           System.arraycopy(data, i*7, rawKey, i*8, 7);
           // The eighth byte collects the low bit of each of the seven copied bytes into bits 1 to
           // 7. Low bits 1,0,1,0,0,0,1 give (1<<1)|(1<<3)|(1<<7) = 2+8+128 = 138.
           rawKey[i*8+7] = (byte)(((rawKey[i*8]&0x00FF & 0x0001) << 1)   |
                            ((rawKey[i*8+1]&0x00FF & 0x0001) << 2)|
                            ((rawKey[i*8+2]&0x00FF & 0x0001) << 3)|
                            ((rawKey[i*8+3]&0x00FF & 0x0001) << 4)|
                            ((rawKey[i*8+4]&0x00FF & 0x0001) << 5)|
                            ((rawKey[i*8+5]&0x00FF & 0x0001) << 6)|
                            ((rawKey[i*8+6]&0x00FF & 0x0001) << 7));
           // Hands the finished 8-byte block at offset i*8 to DesKeyParity.setParity before the
           // next group is built.
           DesKeyParity.setParity(rawKey, i*8);
        }

        return rawKey;
    }

    // The string table is stored scrambled with two XOR layers; these
    // helpers undo them when the class is loaded.
    private static char[] toObfuscatedChars(String str)
    {
       // Changes only a one-character string, XORing that character with 0x3b; longer strings pass
       // through unchanged.
       char[] charArray = str.toCharArray();

       if (charArray.length == 1)
         charArray[0] ^= 0x3b;
       return charArray;

     }

     private static String fromObfuscatedChars(char[] charArray)
     {
       // XORs each character with a key chosen by its position modulo 5, so positions 0 and 5 use
       // 0x57 and position 4 uses 0x3b, then returns the interned string.
       int j = 0;
       while (j < charArray.length) {
            switch (j%5) {
                case 0: charArray[j] ^= 0x57;
                        break;
                case 1: charArray[j] ^= 0x7a;
                        break;
                case 2: charArray[j] ^= 0x48;
                        break;
                case 3: charArray[j] ^= 0x42;
                        break;
                default: charArray[j] ^= 0x3b;
            }
            j++;
       }
       String s = new String(charArray);
       s = s.intern();
       return s;
     }


     private static char[] toOtherChars(String str)
     {
       char[] charArray = str.toCharArray();

       if (charArray.length == 1)
         charArray[0] ^= 0x2f;
       return charArray;

     }

     private static String fromOtherChars(char[] charArray)
     {
       int j = 0;
       while (j < charArray.length) {
            switch (j%5) {
                case 0: charArray[j] ^= 0x1c;
                        break;
                case 1: charArray[j] ^= 0x05;
                        break;
                case 2: charArray[j] ^= 0x2d;
                        break;
                case 3: charArray[j] ^= 0x5b;
                        break;
                default: charArray[j] ^= 0x2f;
            }
            j++;
       }
       String s = new String(charArray);
       s = s.intern();
       return s;
     }

}
