package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * A Kerberos authenticator. Decoding one needs the DER codec, which is not
 * built, so no instance is ever made.
 */
public class Authenticator {

    public Authenticator(byte[] encoding) throws Asn1Exception {
        throw new Asn1Exception();
    }

    public Checksum getChecksum() {
        return null;
    }

    public PrincipalName getClient() {
        return null;
    }

    public Realm getRealm() {
        return null;
    }

    public KerberosTime getTime() {
        return null;
    }

    public int getMicroSeconds() {
        return 0;
    }

    public EncryptionKey getSubKey() {
        return null;
    }
}
