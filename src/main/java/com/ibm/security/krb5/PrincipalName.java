/*
 * Splits a principal string at its last '@' into a name and a realm, and rebuilds the same text
 * for display, equality and hashing. Two names are equal whenever their name@realm text matches,
 * whatever their name types. The salt for string-to-key is built from the realm followed by the
 * name.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos principal name, name@REALM, with its name type (RFC 4120, 6.2).
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final int KRB_NT_SRV_HST = 3;

    private final String name;
    private final int nameType;
    private Realm realm;

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int nameType) throws RealmException {
        int at = name.lastIndexOf('@');
        this.name = (at < 0) ? name : name.substring(0, at);
        this.realm = (at < 0) ? null : new Realm(name.substring(at + 1));
        this.nameType = nameType;
    }

    public int getNameType() {
        return nameType;
    }

    public String getNameString() {
        return name;
    }

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(Realm realm) throws RealmException {
        this.realm = realm;
    }

    public String getRealmString() {
        return (realm == null) ? null : realm.toString();
    }

    // The default salt (RFC 4120, 4): the realm, then the name's components.
    public String getSalt() {
        // Removes every '/' and puts the realm first. For example, "user/admin" in realm "EX.COM"
        // gives "EX.COMuseradmin". With no realm it gives just "useradmin".
        return ((realm == null) ? "" : realm.toString()) + name.replace("/", "");
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the rendered text, so the name type plays no part. hashCode hashes the
        // same text, which keeps the two consistent.
        return (o instanceof PrincipalName) && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return (realm == null) ? name : name + "@" + realm;
    }
}
