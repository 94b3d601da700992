package com.ibm.security.jgss.i18n;

/**
 * Gives the message text for a message key.
 *
 * No message texts ship with this library (the keys themselves are hidden
 * strings), so the text for a key is the key itself.
 */
public class PropertyResource {

    private static final PropertyResource generalInstance = new PropertyResource();

    public static PropertyResource getGeneralInstance() {
        return generalInstance;
    }

    public String getString(String key) {
        return key;
    }
}
