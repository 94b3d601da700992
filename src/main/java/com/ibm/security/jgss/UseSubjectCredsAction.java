/*
 * Returns the javax.security.auth.useSubjectCredsOnly system property, or null when unset, as a
 * PrivilegedAction.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JDK's javax.security.auth.useSubjectCredsOnly property.
 */
final class UseSubjectCredsAction implements PrivilegedAction {

    UseSubjectCredsAction() {
    }

    public Object run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
