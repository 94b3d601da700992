package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * A Kerberos ticket. Only the DER codec, which is not built, would make one.
 */
public class Ticket {

    public EncryptedData getEncryptedPart() {
        return null;
    }

    public Realm getRealm() {
        return null;
    }

    public PrincipalName getServer() {
        return null;
    }
}
