package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the tracing property of Krb5Debug: the system property named after
 * the class, com.ibm.security.krb5.Krb5Debug.
 */
final class DebugPropertyAction implements PrivilegedAction {

    DebugPropertyAction() {
    }

    public Object run() {
        return System.getProperty(Krb5Debug.class.getName());
    }
}
