package com.ibm.security.krb5.internal;

/**
 * The flags of a Kerberos ticket. Only the DER codec, which is not built,
 * would make them.
 */
public class TicketFlags {

    public boolean get(int flag) {
        return false;
    }
}
