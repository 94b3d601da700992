package com.ibm.security.krb5.internal;

/**
 * A pre-authentication data element: its type and value.
 */
public class PAData {

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
