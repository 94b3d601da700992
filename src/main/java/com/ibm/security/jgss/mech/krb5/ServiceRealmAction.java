package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Looks up the realm of a host-based service name: the realm of its
 * principal, else the default realm.
 */
final class ServiceRealmAction implements PrivilegedAction {

    private final Krb5NameElement name;

    ServiceRealmAction(Krb5NameElement name) {
        this.name = name;
    }

    public Object run() {
        return name.getRealm();
    }
}
