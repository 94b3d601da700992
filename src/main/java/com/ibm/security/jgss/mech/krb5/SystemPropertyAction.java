/*
 * Fetches one system property as a PrivilegedAction, with its name built once at class load by two
 * XOR passes; Krb5NameElement.getDefaultRealm runs it through doPrivileged.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {

    SystemPropertyAction() {
    }

    private static String decodeStringKeyA(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= new char[]{0x60, 0x0c, 0x76, 0x61, 0x7a}[j % 5];
        return (new String(chars)).intern();
    }

    private static String decodeStringKeyB(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= new char[]{0x46, 0x38, 0x5a, 0x54, 0x6c}[j % 5];
        return (new String(chars)).intern();
    }

    private static String propertyName = decodeStringKeyB(
	decodeStringKeyA("".toCharArray()).toCharArray());

    public Object run() {
	
	// Null when the property is unset, which makes getDefaultRealm fall back to the Kerberos
	// config default.
	return System.getProperty(propertyName);
    }
}
