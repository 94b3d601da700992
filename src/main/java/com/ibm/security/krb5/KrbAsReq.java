/*
 * Builds and encodes a Kerberos AS request for a client principal, optionally with an
 * encrypted-timestamp pre-authentication entry, and then reads the KDC's reply. Every constructor
 * funnels into buildRequest, which checks the KDC options, turns the caller's pre-authentication
 * hints into timestamp entries, and stores the ASN.1 bytes in the inherited requestBytes field.
 * send routes the request to the client's realm. getReply then decodes the inherited replyBytes,
 * either with a given key or by trying one password-derived key per configured encryption type.
 * Debug text and the charset name come from a static string table that is unmasked when the class
 * loads.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.PAEtypeInfo;
import com.ibm.security.krb5.internal.PAEtypeInfo2;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Nonce;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class KrbAsReq extends KrbKdcReq
{
  /**
   * Each entry is built once at class load by running prepareCharsAlt, unmaskAlt, prepareChars and
   * unmask in turn. Entries are looked up by index only: 0 and 1 wrap the thread name in debug
   * prefixes, and 10 starts the default service name.
   */
  private static String[] encodedStrings = { unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))), unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))) };
  /**
   * One shared instance serves every convenience constructor, so changing its bits would affect
   * all requests built through them.
   */
  private static KDCOptions defaultOptions = new KDCOptions();
  private PrincipalName clientName;
  private ASReq asReq;
  /**
   * Used only to turn salt bytes from a type-3 hint into a String before deriving a key.
   */
  private static final Charset charset = Charset.forName(unmask(prepareChars(unmaskAlt(prepareCharsAlt("")))));
  /**
   * Fallback encryption-type list that getEtypes returns when the configuration lookup fails or
   * yields null.
   */
  private static int[] defaultEtypes = { 16, 3, 1 };

  public KrbAsReq(PrincipalName client)
    throws KrbException, IOException
  {
    // With no key and no password, a request invoked by subject with null hints gets no
    // pre-authentication data (tempPa stays null).
    this((EncryptionKey)null, defaultOptions, client, null, null, null, null, null, null, null, true, null);
  }

  public KrbAsReq(PrincipalName client, EncryptionKey pakey, boolean isInvokedBySubject, PAData[] paForUser)
    throws KrbException, IOException
  {
    this(pakey, defaultOptions, client, null, null, null, null, null, null, null, isInvokedBySubject, paForUser);
  }

  public KrbAsReq(PrincipalName client, StringBuffer password, boolean isInvokedBySubject, PAData[] paForUser)
    throws KrbException, IOException
  {
    this(password, defaultOptions, client, null, null, null, null, null, null, null, isInvokedBySubject, paForUser);
  }

  /**
   * The key is derived from the password with the client's own salt. The raw password is also
   * passed on, because hint types 3, 11 and 19 re-derive keys with the salt the KDC supplied.
   */
  public KrbAsReq(StringBuffer password, KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets, boolean isInvokedBySubject, PAData[] paForUser)
    throws KrbException, IOException
  {
    EncryptionKey pakey = null;
    if (password != null) {
      pakey = new EncryptionKey(new String(password), client.getSalt());
    }
    if (Krb5Debug.on(Krb5Debug.AS)) {
      Krb5Debug krb5 = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[0]);
      krb5.out(Krb5Debug.AS, encodedStrings[2] + client.getSalt());
    }
    try
    {
      buildRequest(password, pakey, options, client, server, from, till, rtime, eTypes, addresses, additionalTickets, isInvokedBySubject, paForUser);
    } finally {
      if (pakey != null)
        pakey.destroy();
    }
  }

  public KrbAsReq(EncryptionKey pakey, KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets, boolean isInvokedBySubject, PAData[] paForUser)
    throws KrbException, IOException
  {
    buildRequest(null, pakey, options, client, server, from, till, rtime, eTypes, addresses, additionalTickets, isInvokedBySubject, paForUser);
  }

  KrbAsReq(KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets, boolean isInvokedBySubject, PAData[] paForUser)
    throws KrbException, IOException
  {
    buildRequest(null, null, options, client, server, from, till, rtime, eTypes, addresses, additionalTickets, isInvokedBySubject, paForUser);
  }

  private void buildRequest(StringBuffer password, EncryptionKey pakey, KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets, boolean isInvokedBySubject, PAData[] paForUser)
    throws KrbException, IOException
  {
    // Option bits 2, 4, 28, 30 and 31 are refused for an AS request with error 101 before any work
    // is done.
    if ((options.get(2)) || (options.get(4)) || (options.get(28)) || (options.get(30)) || (options.get(31)))
    {
      throw new KrbException(101);
    }

    // A start time is kept only when bit 6 is set, and a renew-till time only when bit 8 is set;
    // otherwise each is silently dropped rather than rejected.
    if ((!options.get(6)) && (from != null))
    {
      from = null;
    }if ((!options.get(8)) && (rtime != null))
    {
      rtime = null;
    }
    // Stored so that send can pick the realm and getReply(StringBuffer) can re-derive keys with
    // the same salt.
    clientName = client;

    // Stays null when not invoked by subject, or when there are no hints and no key, so the
    // request then carries no pre-authentication data.
    PAData[] tempPa = null;
    if (isInvokedBySubject)
    {
      if (paForUser == null)
      {
        PAEncTSEnc paEnc = new PAEncTSEnc();
        byte[] temp = paEnc.asn1Encode();

        // Whatever pakey's encryption type, the encoded timestamp is encrypted under pakey with
        // key usage 1 and wrapped as padata type 2.
        if (pakey != null) {
          EncryptedData encPAData = null;
          if (EncryptedData.isDesEncType(pakey.getEType()))
            encPAData = new EncryptedData(pakey, temp, 1);
          else if (EncryptedData.isAES128EncType(pakey.getEType()))
            encPAData = new EncryptedData(pakey, temp, 1);
          else if (EncryptedData.isAES256EncType(pakey.getEType()))
            encPAData = new EncryptedData(pakey, temp, 1);
          else {
            encPAData = new EncryptedData(pakey, temp, 1);
          }
          tempPa = new PAData[1];
          tempPa[0] = new PAData(2, encPAData.asn1Encode());
        }
      }
      else {
        // The output array matches the hints one-to-one. A slot stays null when its case lacks the
        // needed password or key, and any hint type other than 2, 3, 11 or 19 aborts the whole
        // request with error 24.
        tempPa = new PAData[paForUser.length];

        for (int i = 0; i < paForUser.length; i++)
          switch (paForUser[i].getType())
          {
          case 2:
          {
            PAEncTSEnc paEnc = new PAEncTSEnc();
            byte[] temp = paEnc.asn1Encode();

            if (pakey != null) {
              EncryptedData encPAData = null;
              if (EncryptedData.isDesEncType(pakey.getEType()))
                encPAData = new EncryptedData(pakey, temp, 1);
              else if (EncryptedData.isAES128EncType(pakey.getEType()))
                encPAData = new EncryptedData(pakey, temp, 1);
              else if (EncryptedData.isAES256EncType(pakey.getEType()))
                encPAData = new EncryptedData(pakey, temp, 1);
              else {
                encPAData = new EncryptedData(pakey, temp, 1);
              }
              tempPa[i] = new PAData(2, encPAData.asn1Encode());
            }
            break;
          }
          case 3:
          {
            // The hint's value is read as raw salt bytes. A new key is derived from the password
            // and that salt, keeping pakey's encryption type.
            if ((password != null) && (pakey != null)) {
              String passwd = new String(password);

              PAEncTSEnc paEnc = new PAEncTSEnc();
              byte[] temp = paEnc.asn1Encode();

              charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
              EncryptionKey genkey = null;
              try {
                byte[] saltBytes = paForUser[i].getValue();
                String salt = new String(saltBytes, charset);
                genkey = new EncryptionKey(passwd, salt, pakey.getEType());
              }
              catch (Exception e) {
                e.printStackTrace();
                throw new KrbException(24);
              }
              EncryptedData encPAData = null;
              // A DES key encrypts with the salted key, AES types are refused with error 24, and
              // any other type falls back to pakey.
              if (EncryptedData.isDesEncType(genkey.getEType())) {
                encPAData = new EncryptedData(genkey, temp, 1);
              } else {
                if (EncryptedData.isAES128EncType(genkey.getEType()))
                  throw new KrbException(24);
                if (EncryptedData.isAES256EncType(genkey.getEType()))
                {
                  throw new KrbException(24);
                }
                encPAData = new EncryptedData(pakey, temp, 1);
              }
              tempPa[i] = new PAData(2, encPAData.asn1Encode());
            }
            break;
          }
          case 11:
          {
            if (password != null) {
              EncryptionKey genkey = null;
              String passwd = new String(password);

              PAEncTSEnc paEnc = new PAEncTSEnc();
              byte[] temp = paEnc.asn1Encode();

              String salt = null;

              int passedAlgorithm = 0;
              try {
                // The hint is parsed as a PAEtypeInfo, which supplies both the salt and the
                // encryption type for the new key, so the result can differ from pakey's type.
                DerValue der = new DerValue(paForUser[i].getValue());

                PAEtypeInfo paInfo = new PAEtypeInfo(der);

                salt = new String(paInfo.getSalt());
                passedAlgorithm = paInfo.getEtype();
                genkey = new EncryptionKey(passwd, salt, passedAlgorithm);
              }
              catch (Exception e) {
                e.printStackTrace();
                throw new KrbException(24);
              }
              EncryptedData encPAData = null;
              // The DES test here is made on pakey's type, while the AES tests are made on the
              // derived key's type.
              if (EncryptedData.isDesEncType(pakey.getEType())) {
                encPAData = new EncryptedData(genkey, temp, 1);
              } else {
                if (EncryptedData.isAES128EncType(genkey.getEType()))
                  throw new KrbException(24);
                if (EncryptedData.isAES256EncType(genkey.getEType()))
                {
                  throw new KrbException(24);
                }
                encPAData = new EncryptedData(pakey, temp, 1);
              }
              tempPa[i] = new PAData(2, encPAData.asn1Encode());
            }
            break;
          }
          case 19:
          {
            if (password != null)
            {
              EncryptionKey genkey = null;
              String passwd = new String(password);

              PAEncTSEnc paEnc = new PAEncTSEnc();
              byte[] temp = paEnc.asn1Encode();

              String salt = null;
              byte[] s2kparams = null;
              int passedAlgorithm = 0;
              try
              {
                // A PAEtypeInfo2 also carries string-to-key parameters, which are passed into key
                // derivation along with the salt and type.
                DerValue der = new DerValue(paForUser[i].getValue());

                PAEtypeInfo2 paInfo = new PAEtypeInfo2(der);

                salt = paInfo.getSalt();
                passedAlgorithm = paInfo.getEtype();
                s2kparams = paInfo.s2kparams();
                genkey = new EncryptionKey(passwd, salt, passedAlgorithm, s2kparams);
              }
              catch (Exception e)
              {
                e.printStackTrace();
                throw new KrbException(24);
              }
              EncryptedData encPAData = null;
              // Only AES128 and AES256 keys are accepted from this hint; any other derived type
              // fails with error 24.
              if (EncryptedData.isAES128EncType(genkey.getEType()))
                encPAData = new EncryptedData(genkey, temp, 1);
              else if (EncryptedData.isAES256EncType(genkey.getEType()))
              {
                encPAData = new EncryptedData(genkey, temp, 1);
              }
              else throw new KrbException(24);
              tempPa[i] = new PAData(2, encPAData.asn1Encode());
            }
            break;
          }
          default:
            throw new KrbException(24);
          }
      }
    }
    if (Krb5Debug.on(Krb5Debug.AS)) {
      Krb5Debug krb5 = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[0]);
      krb5.out(Krb5Debug.AS, encodedStrings[6]);
    }
    // The realm always comes from the client principal, and the encoded result becomes the bytes
    // to send.
    asReq = createAsReq(tempPa, options, client, client.getRealm(), server, from, till, rtime, eTypes, addresses, additionalTickets);

    this.requestBytes = asReq.asn1Encode();
  }

  /**
   * Tries each configured encryption type in order, deriving a fresh key per type and stopping at
   * the first reply that decodes. For example, with types {16, 3, 1}, if 16 throws and 3 succeeds,
   * 1 is never tried. If all fail, the last exception is rethrown; null comes back only when the
   * type list is empty.
   */
  public KrbAsRep getReply(StringBuffer password)
    throws KrbException, IOException
  {
    // A null password is rejected with an illegal-argument error before any key is made.
    if (password == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[3]);
    }

    KrbAsRep rep = null;
    KrbException ke = null;
    EncryptionKey pakey = null;

    int[] eTypes = getEtypes();
    for (int i = 0; i < eTypes.length; i++) {
      try {
        pakey = new EncryptionKey(new String(password), this.clientName.getSalt(), eTypes[i]);

        rep = getReply(pakey, new String(password));
        break;
      } catch (KrbException ke1) {
        ke = ke1;
      }
      finally
      {
        // Runs on success, failure and break alike, so each derived key is destroyed before the
        // next attempt or the return.
        if (pakey != null) {
          pakey.destroy();
        }
      }
    }

    if (rep != null) {
      return rep;
    }
    if (ke != null) {
      throw ke;
    }

    return null;
  }

  public String send()
    throws IOException, KrbException
  {
    // The realm is null when no client was stored, and that null is passed to the inherited send
    // as is.
    String realm = null;
    if (this.clientName != null) {
      realm = this.clientName.getRealmString();
    }
    return super.send(realm);
  }

  /**
   * Decodes the inherited replyBytes as they stand when called, passing this request so the reply
   * can be checked against it.
   */
  public KrbAsRep getReply(EncryptionKey pakey, String sendpassword)
    throws KrbException, IOException
  {
    return new KrbAsRep(this.replyBytes, pakey, this, sendpassword);
  }

  ASReq createAsReq(PAData[] paData, KDCOptions options, PrincipalName cname, Realm crealm, PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets)
    throws Asn1Exception, KrbApErrException, RealmException, UnknownHostException, IOException
  {
    if (Krb5Debug.on(Krb5Debug.AS)) {
      Krb5Debug krb5 = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[0]);
      krb5.out(Krb5Debug.AS, encodedStrings[7]);
    }
    // With no server given, the service name is built from a fixed prefix plus the client realm,
    // with name type 0.
    if (sname == null) {
      sname = new PrincipalName(encodedStrings[10] + crealm.toString(), 0);
    }
    KerberosTime req_till;
    // A null end time is replaced by a no-argument KerberosTime, because the request body is
    // always built with an end time.
    if (till == null)
    {
      req_till = new KerberosTime();
    } else {
      req_till = till;
    }
    // getEtypes never returns null, so the debug listing and the request body always get a list.
    if (eTypes == null) {
      eTypes = getEtypes();
    }
    if ((Krb5Debug.on(Krb5Debug.AS)) && 
      (eTypes != null)) {
      StringBuffer str = new StringBuffer(encodedStrings[8]);
      Krb5Debug krb5 = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[0]);
      for (int i = 0; i < eTypes.length; i++) {
        // Entries are numbered from 1 in the debug line, e.g. "1" followed by the separator and
        // the name of type 16.
        str.append("" + (i + 1) + encodedStrings[9] + EncryptedData.encTypeToString(eTypes[i]));
      }

      krb5.out(Krb5Debug.AS, str.toString());
    }

    // A new nonce is drawn for each request body, so two builds with equal inputs still differ.
    int nonce = Nonce.value();

    KDCReqBody kdcReqBody = new KDCReqBody(options, cname, crealm, sname, from, req_till, rtime, nonce, eTypes, addresses, null, additionalTickets);

    return new ASReq(paData, kdcReqBody);
  }

  ASReq getAsReq() {
    return this.asReq;
  }

  /**
   * Reads the default encryption types from the Kerberos configuration under a fixed key. Errors
   * are only logged, and the built-in list is used whenever the result is null.
   */
  private int[] getEtypes() {
    int[] eType = null;
    try {
      int[] temp = Config.getInstance().defaultEtype(encodedStrings[4]);
      eType = temp;
    } catch (KrbException ke) {
      if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
        Krb5Debug krb5 = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[0]);
        krb5.out(Krb5Debug.AS, encodedStrings[5] + ke.getMessage());
      }
    }

    if (eType == null) {
      eType = defaultEtypes;
    }
    return eType;
  }

  // A single character is masked here; other input passes through unchanged.
  private static char[] prepareChars(String s)
  {
    char[] cs = s.toCharArray();
    int length;
    do {
      length = cs.length;
      if (length != 1) {
        return cs;
      }
    } while (length == 0);
    cs[0] ^= 0x73;
    return cs;
  }

  /**
   * XORs each character with a key picked by its index modulo 5 (19, 83, 104, 19, 115). Index 6,
   * for example, uses 83. The result is interned, so equal table entries share one String.
   */
  private static String unmask(char[] cs)
  {
    int i = 0;
    while (i < cs.length) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 19;
        break;
      case 1:
        key = 83;
        break;
      case 2:
        key = 104;
        break;
      case 3:
        key = 19;
        break;
      default:
        key = 115;
        break;
      }
      cs[i] = (char)(cs[i] ^ key);
      i++;
    }
    // The same array is changed in place, so the caller's char array holds the unmasked text
    // afterwards.
    return new String(cs).intern();
  }

  // A single character is masked here; other input passes through unchanged.
  private static char[] prepareCharsAlt(String s)
  {
    char[] cs = s.toCharArray();
    int length;
    do {
      length = cs.length;
      if (length != 1) {
        return cs;
      }
    } while (length == 0);
    cs[0] ^= 0x3c;
    return cs;
  }

  /**
   * Works the same way as unmask with its own five-key cycle (16, 31, 106, 15, 60); index 7, for
   * example, uses 106.
   */
  private static String unmaskAlt(char[] cs)
  {
    int i = 0;
    while (i < cs.length) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 16;
        break;
      case 1:
        key = 31;
        break;
      case 2:
        key = 106;
        break;
      case 3:
        key = 15;
        break;
      default:
        key = 60;
        break;
      }
      cs[i] = (char)(cs[i] ^ key);
      i++;
    }
    // The result is interned, and it is what prepareChars receives as input during table
    // construction.
    return new String(cs).intern();
  }
}
