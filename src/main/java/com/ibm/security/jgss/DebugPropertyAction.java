package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the tracing property of Debug: the system property named after the
 * class, com.ibm.security.jgss.Debug.
 */
final class DebugPropertyAction implements PrivilegedAction {

    DebugPropertyAction() {
    }

    public Object run() {
        return System.getProperty(Debug.class.getName());
    }
}
