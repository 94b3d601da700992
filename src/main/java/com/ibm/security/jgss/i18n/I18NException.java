/*
 * Builds a message by looking up the key in the general PropertyResource, formats it with
 * MessageFormat when arguments are given, then throws a GSSException, IllegalArgumentException or
 * UnsupportedOperationException carrying it. No method here returns normally.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws the exceptions of the library with a message built from a message
 * key and its arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    private static String message(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        // With null args MessageFormat is skipped, so braces and quotes in the text stay literal.
        return (args == null) ? text : MessageFormat.format(text, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }
}
