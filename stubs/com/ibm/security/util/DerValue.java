/*
 * Stand-in for com.ibm.security.util.DerValue, the DER codec of the JDK this
 * library was written for, which the JDK here does not have. The codec is not
 * built: the Kerberos messages it would decode are reached by no path while
 * the hidden strings are empty, so the constructor throws.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

    public DerValue(byte[] encoding) throws IOException {
        throw new IOException("the DER codec is not built: no path reaches it while the hidden strings are empty");
    }
}
