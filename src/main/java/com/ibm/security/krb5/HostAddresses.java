package com.ibm.security.krb5;

/**
 * The client addresses of a Kerberos ticket. Only the DER codec, which is not
 * built, would fill them in.
 */
public class HostAddresses {
}
