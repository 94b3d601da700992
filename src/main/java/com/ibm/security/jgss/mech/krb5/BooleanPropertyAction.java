/*
 * Reads one boolean system property as a PrivilegedAction, so a caller can run the lookup through
 * AccessController.doPrivileged; the property name is built once at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class BooleanPropertyAction implements PrivilegedAction {

    BooleanPropertyAction() {
	
    }

    /**
     * XORs each char in place with a five-char key picked by index modulo 5, so the passed array
     * is changed; the result is interned.
     */
    private static String decodeStringKeyA(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= new char[] { 
                0x54, 0x0f, 0x54, 0x55, 0x21 }[j % 5];
        return (new String(chars)).intern();
    }

    private static String decodeStringKeyB(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= new char[] { 
                0x22, 0x02, 0x73, 0x2c, 0x69 }[j % 5];
        return (new String(chars)).intern();
    }

   private static String propertyName = decodeStringKeyB(
        decodeStringKeyA("".toCharArray()).toCharArray());

    public Object run() {
	
	// Boolean.getBoolean gives true only when the property is set to "true" in any case; unset or
	// other values give false.
	return new Boolean(Boolean.getBoolean(propertyName));
    }

}
