package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error in a realm name.
 */
public class RealmException extends KrbException {

    public RealmException(int returnCode) {
        super(returnCode);
    }
}
