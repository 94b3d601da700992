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

public final class r extends EncryptionTypeBase {
    public static final int b = 1;
    public static final int c = 2;
    public static final int d = 3;
    public static final int e = 4;
    public static final int f = 5;
    public static final int g = 6;
    public static final int h = 7;
    public static final int i = 8;
    public static final int j = 9;
    public static final int k = 10;
    public static final int l = 11;
    public static final int m = 12;
    public static final int n = 13;
    public static final int o = 14;
    public static final int p = 15;
    public static final int q = 16;
    public static final int r = 17;
    public static final int s = 18;
    public static final int t = 19;
    public static final int u = 20;
    public static final int v = 21;
    public static final int w = 22;
    public static final int x = 23;
    public static final int y = 24;
    public static final byte z = -103;
    public static final byte A = -86;
    public static final byte B = 85;
    public static final int C = 16;
    public static final int D = 12;
    public static final int E = 12;
    public static final int F = 4096;
    public static final int G = 1000000;
    public static Mac H;
    public static final int I = 16;
    public static final int J = 16;
    private static final byte[] K;
    private static final byte[] L;
    private static HexDumpEncoder M;
    private static Charset N;
    private static String O;
    private byte[] P = null;
    // Obfuscated string table, decoded at class initialization
    private static String[] Q = {a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A("")))),
            a(c(A(A("")))), a(c(A(A(""))))};

    static {
        H = null;
        K = new byte[]{'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'}; // the constant "kerberos" of the string-to-key (RFC 3962, 4)
        L = new byte[16];
        M = new HexDumpEncoder();
        N = Charset.forName(a(c(A(A("")))));
        O = a(c(A(A(""))));
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int eType() {
        return 17;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] decryptedData(byte[] data) {
        return this.P;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public int confounderSize() {
        return 16;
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
        return 16;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Q[14]);
        return null;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Q[14]);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Q[14]);
        return null;
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Q[14]);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(msg, key, null, usage);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final void decrypt(byte[] msg, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        byte[] keybytes = null;
        byte[] signkey = null;
        if (Krb5Debug.on(7)) {
            new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]).out(7, O + Q[22] + usage);
        }
        b(msg, key, ivec, usage);
        if (msg.length < 12) {
            I18NException.throwIllegalArgumentException(Q[25]);
        }
        if (ivec == null) {
            ivec = L;
        }
        try {
            byte[] localizedUsage = new byte[5];
            b(usage, localizedUsage);
            int macOffset = msg.length - 12;
            byte[] ciphertext = new byte[macOffset];
            System.arraycopy(msg, 0, ciphertext, 0, macOffset);
            localizedUsage[4] = -86;
            keybytes = e(key, localizedUsage);
            byte[] plaintext = d(ciphertext, ivec, keybytes, 2);
            byte[] msgchecksum = new byte[12];
            System.arraycopy(msg, macOffset, msgchecksum, 0, 12);
            localizedUsage[4] = 85;
            signkey = e(key, localizedUsage);
            byte[] mychecksum = b(plaintext, signkey, Mac.getInstance(Q[6]));
            if (!MessageDigest.isEqual(mychecksum, msgchecksum)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
                    debug.out(7, O + Q[26]);
                    debug.out(7, O + Q[23] + new HexDumpEncoder().encodeBuffer(msgchecksum));
                }
                throw new KrbApErrException(31);
            }
            if (plaintext.length < 16) {
                throw new KrbApErrException(31, Q[27], null);
            }
            this.P = new byte[plaintext.length - 16];
            System.arraycopy(plaintext, 16, this.P, 0, this.P.length);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
                String hexString = M.encodeBuffer(this.P);
                debug.out(7, O + Q[24] + hexString);
            }
        } catch (KrbCryptoException | KrbApErrException e) {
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

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(msg, key, null, usage);
    }

    @Override // com.ibm.security.krb5.internal.crypto.EncryptionTypeBase
    public final byte[] encrypt(byte[] msg, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        byte[] keybytes = null;
        byte[] signkey = null;
        if (Krb5Debug.on(7)) {
            new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]).out(7, O + Q[8] + usage);
        }
        b(msg, key, ivec, usage);
        if (ivec == null) {
            ivec = L;
        }
        try {
            byte[] byteUsage = new byte[5];
            b(usage, byteUsage);
            byteUsage[4] = -86;
            keybytes = e(key, byteUsage);
            byteUsage[4] = 85;
            signkey = e(key, byteUsage);
            byte[] conf = Confounder.randomBytes(16);
            byte[] confPlusMsg = new byte[conf.length + msg.length];
            System.arraycopy(conf, 0, confPlusMsg, 0, conf.length);
            System.arraycopy(msg, 0, confPlusMsg, conf.length, msg.length);
            byte[] ciphertext = d(confPlusMsg, ivec, keybytes, 1);
            byte[] hmac = b(confPlusMsg, signkey, Mac.getInstance(Q[6]));
            byte[] out = new byte[ciphertext.length + hmac.length];
            System.arraycopy(ciphertext, 0, out, 0, ciphertext.length);
            System.arraycopy(hmac, 0, out, ciphertext.length, hmac.length);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
                String hexString = M.encodeBuffer(out);
                debug.out(7, O + Q[7] + hexString);
            }
            return out;
        } catch (KrbCryptoException e) {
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

    private void b(byte[] msg, byte[] key, byte[] ivec, int usage) {
        if (msg == null) {
            I18NException.throwIllegalArgumentException(Q[17]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(Q[15]);
        }
        if (key.length != 16) {
            I18NException.throwIllegalArgumentException(Q[18], new Integer[]{new Integer(16), new Integer(key.length)});
        }
        if (ivec != null && ivec.length != 16) {
            I18NException.throwIllegalArgumentException(Q[16], new Integer[]{new Integer(16), new Integer(ivec.length)});
        }
    }

    public static final byte[] c(byte[] msg, byte[] ivec, byte[] key, int what) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(Q[0]);
            SecretKeySpec skey = new SecretKeySpec(key, Q[0]);
            if (ivec == null) {
                ivec = L;
            }
            cipher.init(what, skey, new IvParameterSpec(ivec), new SecureRandom());
            byte[] out = cipher.doFinal(msg);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
                debug.out(7, O + Q[2]);
            }
            return out;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    public static final byte[] d(byte[] msg, byte[] ivec, byte[] key, int what) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(Q[13]);
            SecretKeySpec skey = new SecretKeySpec(key, Q[0]);
            if (ivec == null) {
                ivec = L;
            }
            cipher.init(what, skey, new IvParameterSpec(ivec), new SecureRandom());
            byte[] out = cipher.doFinal(msg);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
                String hexString = M.encodeBuffer(out);
                debug.out(7, O + Q[2] + hexString);
            }
            return out;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    static final synchronized byte[] b(byte[] data, byte[] key, Mac mac) throws KrbCryptoException {
        H = mac;
        return a(data, key);
    }

    // HMAC of the data under the given key, truncated to 12 bytes
    static final synchronized byte[] a(byte[] data, byte[] key) throws KrbCryptoException {
        SecretKeySpec skey = null;
        byte[] out = null;
        try {
            skey = new SecretKeySpec(key, Q[12]);
            H.init(skey);
            H.update(data);
            out = H.doFinal();
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        byte[] result = new byte[12];
        System.arraycopy(out, 0, result, 0, 12);
        Arrays.fill(out, (byte) 0);
        if (result.length != 12) {
            throw new KrbCryptoException(Q[11], new Integer[]{new Integer(result.length), new Integer(12)});
        }
        return result;
    }

    static final void b(int value, byte[] byteArray) {
        byteArray[0] = (byte) (value >>> 24);
        byteArray[1] = (byte) (value >>> 16);
        byteArray[2] = (byte) (value >>> 8);
        byteArray[3] = (byte) value;
    }

    private static final byte[] a(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) (value >>> 24);
        result[1] = (byte) (value >>> 16);
        result[2] = (byte) (value >>> 8);
        result[3] = (byte) value;
        return result;
    }

    public static final byte[] b(String password, String salt, int iterations) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(Q[9]);
        }
        int iter = iterations < 1000000 ? iterations : 4096;
        N.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        byte[] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.getBytes(N);
        }
        byte[] passwordBytes = password.getBytes(N);
        Mac mac = null;
        try {
            mac = Mac.getInstance(Q[6]);
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        byte[] tkey = b(mac, passwordBytes, saltBytes, iter, 128);
        byte[] key = e(tkey, K);
        return key;
    }

    public static final byte[] b(String password) throws KrbCryptoException {
        return b(password, null, 4096);
    }

    public static final byte[] b(String password, String salt) throws KrbCryptoException {
        return b(password, salt, 4096);
    }

    public static final byte[] b(byte[] baseKey, String derivationStringOctet) throws KrbCryptoException {
        if (derivationStringOctet == null) {
            I18NException.throwIllegalArgumentException(Q[4]);
        }
        byte[] derivationStringBytes = null;
        try {
            derivationStringBytes = derivationStringOctet.getBytes(Q[5]);
        } catch (Exception e) {
            derivationStringBytes = derivationStringOctet.getBytes();
        }
        return e(baseKey, derivationStringBytes);
    }

    public static final byte[] a(byte[] baseKey, int usage) throws KrbCryptoException {
        return e(baseKey, a(usage));
    }

    public static final byte[] e(byte[] baseKey, byte[] derivationStringOctet) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(Q[15]);
        }
        if (derivationStringOctet == null) {
            I18NException.throwIllegalArgumentException(Q[4]);
        }
        if (baseKey.length != 16) {
            I18NException.throwIllegalArgumentException(Q[18], new Integer[]{new Integer(16), new Integer(baseKey.length)});
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
            debug.out(7, O + Q[19]);
            String hexString = M.encodeBuffer(derivationStringOctet);
            debug.out(7, O + Q[21] + hexString);
        }
        byte[] nfolded = null;
        byte[] derivedKeys = new byte[0 + 16];
        if (derivationStringOctet.length == 16) {
            nfolded = new byte[16];
            System.arraycopy(derivationStringOctet, 0, nfolded, 0, 16);
        } else {
            NFold nf = new NFold(derivationStringOctet);
            nfolded = nf.fold(16);
        }
        byte[] derivedBlock = null;
        for (int i = 0; i < 0 + 16; i += 16) {
            derivedBlock = c(nfolded, null, baseKey, 1);
            if (0 + 16 - i <= 16) {
                System.arraycopy(derivedBlock, 0, derivedKeys, i, (0 + 16) - i);
            } else {
                System.arraycopy(derivedBlock, 0, derivedKeys, i, 16);
                System.arraycopy(derivedBlock, 0, nfolded, 0, 16);
            }
        }
        Arrays.fill(nfolded, (byte) 0);
        Arrays.fill(derivedBlock, (byte) 0);
        byte[] out2 = new byte[16];
        System.arraycopy(derivedKeys, 0, out2, 0, 16);
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(Q[3] + Thread.currentThread().getName() + Q[1]);
            debug.out(7, O + Q[20]);
        }
        return out2;
    }

    // PBKDF2 key stretching with the given MAC
    private static byte[] b(Mac mac, byte[] password, byte[] salt, int iterations, int keyLengthBits) {
        int dkLen = keyLengthBits / 8;
        byte[] out = new byte[dkLen];
        try {
            int hLen = mac.getMacLength();
            int blockCount = (dkLen + hLen - 1) / hLen;
            int lastBlockLength = dkLen - ((blockCount - 1) * hLen);
            byte[] block = new byte[hLen];
            byte[] accumulated = new byte[hLen];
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
            throw new RuntimeException(Q[10]);
        }
    }

    private static char[] c(String src) {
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

    private static String a(char[] chars) {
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

    private static char[] A(String src) {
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

    private static String A(char[] chars) {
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
