package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (RFC 4120, 7.5.9), such as a failed integrity check.
 */
public class KrbApErrException extends KrbException {

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String message, Object[] args) {
        super(returnCode, message, true);
    }
}
