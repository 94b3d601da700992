/*
 * Reports encryption-type failures as a KrbException with code 0, built either from a given
 * message or from a resource-bundle pattern looked up by key and filled in by MessageFormat.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

/**
 * A failure of a Kerberos encryption type.
 */
public class KrbCryptoException extends KrbException {

    public KrbCryptoException(String message, boolean plainText) {
        super(0, message, plainText);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(0, MessageFormat.format(PropertyResource.getGeneralInstance().getString(key), args), true);
    }
}
