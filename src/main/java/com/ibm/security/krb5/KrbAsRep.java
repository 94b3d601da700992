/*
 * Decodes a KDC reply to an AS request, picks a key to decrypt its encrypted part, checks the
 * result and turns it into Credentials. The constructor first parses the bytes as an ASRep. If
 * that parse fails, it reparses them as a KRBError and throws a KrbException carrying that error's
 * code. When the reply carries pre-authentication data, a key may be derived from the password and
 * the salt or etype info in an entry. Otherwise, or when no entry leads to a decryption, the
 * supplied key is used directly. The decrypted EncASRepPart is attached to the reply, passed to
 * the inherited checkReply, and then kept for getCreds and setCredentials.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAEtypeInfo;
import com.ibm.security.krb5.internal.PAEtypeInfo2;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

public class KrbAsRep extends KdcReply
{
    /**
     * Assigned only as the constructor's last step, after checkReply has passed, so setCredentials
     * never sees an unchecked reply.
     */
    private ASRep asRep;
    private Credentials credentials;
    /**
     * Set true once a padata entry leads to a decryption of the encrypted part. That happens
     * through a derived key, or through as_key in the RC4-HMAC branches. While it is true the
     * padata loop stops and the fallback decryption is skipped. It is a field, so it starts false
     * for each new instance.
     */
    private boolean preauthDone;
    /**
     * Used only in the salt-padata branch to turn the salt bytes into a String. It is set in the
     * static block.
     */
    private static final Charset charset;
    /**
     * Twelve strings, each rebuilt at class load through prepareCharsAlt, decodeStringAlt,
     * prepareChars and decodeString in that order. Entries 0 and 11 wrap the thread name in the
     * Krb5Debug prefix. The others prefix single debug lines.
     */
    private static String[] debugMessages = {
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))),
            decodeString(prepareChars(decodeStringAlt(prepareCharsAlt(""))))};

    /**
     * as_key must be non-null. psswd may be null, in which case no padata branch derives a key and
     * the fallback below decrypts with as_key. req supplies the ASReq that the reply is checked
     * against.
     */
    KrbAsRep(byte[] as_rep_bytes, EncryptionKey as_key,
             KrbAsReq req, String psswd)
            throws KrbException, Asn1Exception, IOException
    {
        EncASRepPart enc_as_rep_part;
        ASRep as_rep;

        // This is checked before any parsing, so a null key fails with code 400 even when the
        // reply bytes hold an error.
        if (as_key == null)
        {
            throw new KrbException(400);
        }

        DerValue encoding = new DerValue(as_rep_bytes);
        ASReq asReq = req.getAsReq();

        // decode the reply; if it is not an AS-REP it must be a KRB-ERROR

        KRBError err;
        try
        {
            // An Asn1Exception here means the bytes are not an AS-REP. The catch reparses the same
            // encoding as a KRB-ERROR, and any failure of that reparse propagates to the caller.
            as_rep = new ASRep(encoding);
        }
        catch (Asn1Exception e)
        {
            err = new KRBError(encoding);
            String errStr = "";
            // Only for this error code is the whole KRBError attached to the exception, so the
            // caller can read its fields.
            if (err.getErrorCode() == 25)
            {
                throw new KrbException(err.errorCode, err);
            }
            // A trailing NUL is dropped from the text. For example, an eText of "bad" plus NUL
            // (length 4) becomes "bad". A null or empty eText leaves errStr empty, which leads to
            // the code-only exception.
            if (err.eText != null && err.eText.length() > 0)
            {
                if (err.eText.charAt(err.eText.length() - 1) == 0x00)
                {
                    errStr = err.eText.substring(0, err.eText.length() - 1);
                }
                else
                {
                    errStr = err.eText;
                }
            }
            if (errStr.equals(""))
            {
                throw new KrbException(err.errorCode);
            }
            throw new KrbException(err.errorCode, errStr, true);
        }

        byte[] enc_as_rep_bytes = null;
        int eType;

        // The supplied key's etype drives every branch below. An etype named in a padata entry
        // only affects the derived key.
        eType = as_key.getEType();

        Krb5Debug debug = new Krb5Debug(debugMessages[0] +
                Thread.currentThread().getName() + debugMessages[11]);

        // Entries are scanned in order until one sets preauthDone. Entries after that are not
        // examined.
        if (as_rep.pAData != null)
        {
            debug.out(Krb5Debug.AS, debugMessages[10]);
            int i = 0;

            // check padata and etypes here
            while ((i < as_rep.pAData.length) && !preauthDone)
            {
                switch (as_rep.pAData[i].getType())
                {

                    // The key is derived from the password and the salt, using as_key's etype.
                    // Only a DES/DES pair decrypts with the derived key, and an RC4-HMAC pair
                    // decrypts with as_key. For AES, preauthDone stays false so the fallback
                    // handles it.
                    case 3:
                    // salt given directly in the padata value
                    {
                        // need to check the etype update our key if we
                        // need to
                        debug.out(Krb5Debug.AS, debugMessages[9]);
                        if (psswd != null)
                        {
                            if (as_key != null)
                            {
                                String password = new String(psswd);
                                EncryptionKey pkey = null;
                                try
                                {
                                    byte[] salt = as_rep.pAData[i].getValue();
                                    String ss = new String(salt,charset);
                                    pkey = new EncryptionKey(password, ss, as_key.getEType());
                                }
                                catch (Exception e)
                                {
                                    // Any failure while deriving the key becomes KrbException(24)
                                    // after the stack trace is printed.
                                    e.printStackTrace();
                                    throw new KrbException(24);
                                }

                                if (EncryptedData.isDesEncType(eType) &&
                                        EncryptedData.isDesEncType(pkey.getEType()))
                                {
                                    // Key usage 3 is followed by reset(..., true). Throughout this
                                    // constructor, reset is applied to the DES and AES results but
                                    // not to the usage-8 RC4-HMAC results.
                                    enc_as_rep_bytes = as_rep.encPart.decrypt(pkey, 3);
                                    enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
                                    preauthDone = true;
                                }
                                else if (EncryptedData.isAES128EncType(eType))
                                {
                                    preauthDone = false;
                                }
                                else if (EncryptedData.isAES256EncType(eType))
                                {
                                    preauthDone = false;
                                }
                                else if (EncryptedData.isRc4HMacEncType(eType) &&
                                        EncryptedData.isRc4HMacEncType(pkey.getEType()))
                                {
                                    enc_as_rep_bytes = as_rep.encPart.decrypt(as_key, 8);
                                    preauthDone = true;
                                }
                                else
                                {
                                    preauthDone = false;
                                }
                            }
                        }
                    }
                    break;

                    // The entry is parsed as PAEtypeInfo2. A key is derived from its salt, etype
                    // and s2kparams only when eType is neither DES nor RC4-HMAC.
                    case 19:
                    // input to string2key
                    {
                        debug.out(Krb5Debug.AS, debugMessages[7]);
                        if (psswd != null)
                        {
                            String password = new String(psswd);
                            EncryptionKey ekey = null;
                            try
                            {
                                DerValue[] values = new DerValue[1];
                                values[0] = new DerValue(as_rep.pAData[i].getValue());
                                PAEtypeInfo2 pa2 = new PAEtypeInfo2(values[0]);
                                if (EncryptedData.isDesEncType(eType))
                                {
                                    preauthDone = false;
                                }
                                else if (EncryptedData.isRc4HMacEncType(eType))
                                {
                                    preauthDone = false;
                                }
                                else
                                {
                                    ekey = new EncryptionKey(password,
                                            pa2.getSalt(),
                                            pa2.getEtype(),
                                            pa2.s2kparams());
                                }
                            }
                            catch (Exception exc)
                            {
                                exc.printStackTrace();
                                throw new KrbException(24);
                            }

                            // The DES and RC4-HMAC tests come before any ekey.getEType() call.
                            // This order matters because ekey stays null for those etypes. A size
                            // mismatch falls through to the final else, leaving preauthDone false.
                            // For example, an AES256 as_key with an AES128 entry goes to the
                            // fallback.
                            if (EncryptedData.isDesEncType(eType))
                            {
                                preauthDone = false;
                            }
                            else if (EncryptedData.isAES128EncType(eType) &&
                                    EncryptedData.isAES128EncType(ekey.getEType()))
                            {
                                enc_as_rep_bytes = as_rep.encPart.decrypt(ekey, 3);
                                enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
                                preauthDone = true;
                            }
                            else if (EncryptedData.isAES256EncType(eType) &&
                                    EncryptedData.isAES256EncType(ekey.getEType()))
                            {
                                enc_as_rep_bytes = as_rep.encPart.decrypt(ekey, 3);
                                enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
                                preauthDone = true;
                            }
                            else if (EncryptedData.isRc4HMacEncType(eType))
                            {
                                preauthDone = false;
                            }
                            else
                            {
                                preauthDone = false;
                            }
                        }
                    }
                    break;

                    // The entry is parsed as PAEtypeInfo, and the key is derived from the password
                    // plus the entry's salt and etype. Both keys must be DES for the derived key
                    // to be used. An RC4-HMAC pair decrypts with as_key instead.
                    case 11:
                    // input to string2key
                    {
                        debug.out(Krb5Debug.AS, debugMessages[8]);
                        if (psswd != null)
                        {
                            String password = new String(psswd);
                            EncryptionKey ekey = null;
                            try
                            {
                                DerValue[] values = new DerValue[1];
                                values[0] = new DerValue(as_rep.pAData[i].getValue());
                                PAEtypeInfo pa = new PAEtypeInfo(values[0]);
                                String ss = new String(pa.getSalt());
                                ekey = new EncryptionKey(password, ss, pa.getEtype());
                            }
                            catch (Exception exc)
                            {
                                exc.printStackTrace();
                                throw new KrbException(24);
                            }

                            if (EncryptedData.isDesEncType(eType) &&
                                    EncryptedData.isDesEncType(ekey.getEType()))
                            {
                                enc_as_rep_bytes = as_rep.encPart.decrypt(ekey, 3);
                                enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
                                preauthDone = true;
                            }
                            else if (EncryptedData.isAES128EncType(eType))
                            {
                                preauthDone = false;
                            }
                            else if (EncryptedData.isAES256EncType(eType))
                            {
                                preauthDone = false;
                            }
                            else if (EncryptedData.isRc4HMacEncType(eType) &&
                                    EncryptedData.isRc4HMacEncType(ekey.getEType()))
                            {
                                enc_as_rep_bytes = as_rep.encPart.decrypt(as_key, 8);
                                preauthDone = true;
                            }
                            else
                            {
                                preauthDone = false;
                            }
                        }
                    }
                    break;

                    default:
                        // Unknown padata types change nothing except keeping the loop going to the
                        // next entry.
                        preauthDone = false;
                        break;
                }
                i++;
            }
        }
        else
        {
            // With no padata, every reply goes through the fallback decryption below.
            preauthDone = false;
            debug.out(Krb5Debug.AS, debugMessages[6]);

        }

        // The fallback decrypts with as_key. DES, AES128 and AES256 use key usage 3 plus reset.
        // Any other etype uses key usage 8 with no reset. The first test reads eType and the next
        // two read as_key.getEType(), which hold the same value.
        if (!preauthDone)
        {
            debug.out(Krb5Debug.AS, debugMessages[5]);
            if (EncryptedData.isDesEncType(eType))
            {
                enc_as_rep_bytes = as_rep.encPart.decrypt(as_key, 3);
                enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
            }
            else if (EncryptedData.isAES128EncType(as_key.getEType()))
            {
                enc_as_rep_bytes = as_rep.encPart.decrypt(as_key, 3);
                enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
            }
            else if (EncryptedData.isAES256EncType(as_key.getEType()))
            {
                enc_as_rep_bytes = as_rep.encPart.decrypt(as_key, 3);
                enc_as_rep_bytes = as_rep.encPart.reset(enc_as_rep_bytes, true);
            }
            else
            {
                enc_as_rep_bytes = as_rep.encPart.decrypt(as_key, 8);
            }
        }

        // The hex dump of the decrypted bytes is built only when AS debugging is enabled.
        if (Krb5Debug.on(Krb5Debug.AS))
        {
            debug.out(Krb5Debug.AS, debugMessages[4] + (new HexDumpEncoder()).encodeBuffer(enc_as_rep_bytes));
        }

        // The decrypted bytes must form a valid DER encoding of an EncASRepPart. Otherwise
        // construction fails here with the parser's exception.
        DerValue enc_as_rep_encoding = new DerValue(enc_as_rep_bytes);
        enc_as_rep_part = new EncASRepPart(enc_as_rep_encoding);

        // setup the server in the ticket to be returned
        as_rep.ticket.getServer().setRealm(as_rep.ticket.getRealm());

        // save the state
        as_rep.encKDCRepPart = enc_as_rep_part;

        // sanity check the reply
        checkReply(asReq, as_rep);

        // The client name comes from the request body, not from the reply. The server is the
        // ticket's server, whose realm was just set from the ticket. The session key, flags, times
        // and addresses come from the decrypted part.
        credentials = new Credentials(as_rep.ticket, asReq.getRequestBody().getClient(),
                as_rep.ticket.getServer(), enc_as_rep_part.key,
                enc_as_rep_part.flags, enc_as_rep_part.authtime,
                enc_as_rep_part.starttime, enc_as_rep_part.endtime,
                enc_as_rep_part.renewTill, enc_as_rep_part.caddr);
        if (Krb5Debug.on(Krb5Debug.AS))
        {
            // These lines log the client name, the session key's etype and the session key bytes
            // as hex. They run only with AS debugging on.
            debug.out(Krb5Debug.AS, debugMessages[3] + asReq.getRequestBody().getClient().getNameString());
            debug.out(Krb5Debug.AS, debugMessages[2] +
                    EncryptedData.encTypeToString(enc_as_rep_part.key.getEType()));
            debug.out(Krb5Debug.AS, debugMessages[1] +
                    (new HexDumpEncoder()).encodeBuffer(enc_as_rep_part.key.getBytes()));
        }

        asRep = as_rep;
    }

    /**
     * Returns the credentials built by the constructor. The constructor throws on every failure
     * path, so an existing instance always holds a value.
     */
    public Credentials getCreds()
    {
        return credentials;
    }

    /**
     * Each call builds a new CachedCredentials from the stored, already checked reply.
     */
    public CachedCredentials setCredentials()
    {
        return new CachedCredentials(asRep);
    }

    // XORs each character with a five-value cycling key
    private static String decodeString(char[] in)
    {
        int length = in.length;
        char[] out = in;
        int i = 0;
        boolean checkLength = length != 1;
        while (true)
        {
            if (checkLength)
            {
                if (length <= i)
                {
                    return new String(out).intern();
                }
            }
            char c = out[i];
            char xorBasis;
            switch (i % 5)
            {
                case 0:
                    xorBasis = 0x2F;
                    break;
                case 1:
                    xorBasis = 0x3C;
                    break;
                case 2:
                    xorBasis = 0x58;
                    break;
                case 3:
                    xorBasis = 0x62;
                    break;
                default:
                    xorBasis = 0x36;
            }
            out[i] = (char) (c ^ xorBasis);
            i++;
            checkLength = true;
        }
    }

    private static char[] prepareChars(String in)
    {
        // An array whose length is not one is returned unchanged. A single char is XORed with 54,
        // in place. The loop body runs once, because its exit test is the opposite of the
        // length-one case that passes it.
        char[] chars = in.toCharArray();
        char[] out = chars;
        do
        {
            if (out.length != 1) return out;
            chars = out;
        }
        while (out.length == 0);

        out = chars;
        out[0] = (char) ((int) out[0] ^ 54);
        return out;
    }

    static
    {
        // The charset name is rebuilt through the same four-step chain as the debug strings. If
        // Charset.forName rejects the name, class initialization fails.
        charset = Charset.forName(decodeString(prepareChars(decodeStringAlt(prepareCharsAlt("")))));
    }

    private static char[] prepareCharsAlt(String in)
    {
        // Same as prepareChars but XORs a lone char with 55. In each chain it runs first, on the
        // literal.
        char[] chars = in.toCharArray();
        char[] out = chars;
        do
        {
            if (out.length != 1) return out;
            chars = out;
        }
        while (out.length == 0);

        out = chars;
        out[0] = (char) ((int) out[0] ^ 55);
        return out;
    }

    // XORs each character with a five-value cycling key
    private static String decodeStringAlt(char[] in)
    {
        // Same loop as decodeString with key values 0x7E, 8, 119, 69 and 55. For example, index 6
        // gives 6 % 5 = 1, so the key is 8. Its output is passed to prepareChars and then to
        // decodeString.
        int length = in.length;
        char[] out = in;
        int i = 0;
        boolean checkLength = length != 1;
        while (true)
        {
            if (checkLength)
            {
                if (length <= i)
                {
                    return new String(out).intern();
                }
            }
            char c = out[i];
            char xorBasis;
            switch (i % 5)
            {
                case 0:
                    xorBasis = 0x7E;
                    break;
                case 1:
                    xorBasis = 8;
                    break;
                case 2:
                    xorBasis = 119;
                    break;
                case 3:
                    xorBasis = 69;
                    break;
                default:
                    xorBasis = 55;
            }
            out[i] = (char) (c ^ xorBasis);
            i++;
            checkLength = true;
        }
    }
}
