package com.ibm.security.krb5;

/**
 * An error of the Kerberos ASN.1/DER codec. The codec is not built (no path
 * reaches it while the hidden strings are empty), so each of its members
 * throws this.
 */
public class Asn1Exception extends KrbException {

    public Asn1Exception() {
        super(0, "the Kerberos ASN.1/DER codec is " + NOT_BUILT, true);
    }
}
