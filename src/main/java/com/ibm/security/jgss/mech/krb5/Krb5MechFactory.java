package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The built-in Kerberos mechanism's factory. Its name elements are
 * Krb5NameElement. Its credential and context elements are not built: they
 * need the Kerberos codec, key table and KDC exchange, which no path reaches
 * while the hidden strings are empty.
 */
public final class Krb5MechFactory implements MechanismFactory {

    private static final String NOT_BUILT =
            "Kerberos credential and context elements are not built: no path reaches them while the hidden strings are empty";

    public Krb5MechFactory() {
    }

    public static Oid getMechanismOid() {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    // The built-in mechanism is not added through a java.security.Provider.
    public static Provider getProvider() {
        return null;
    }

    public Oid[] getNameTypes() {
        return Krb5NameElement.getSupportedNameTypes();
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int lifetime, int usage, int options)
            throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, 0, NOT_BUILT);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi initiatorCredential, int lifetime)
            throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, 0, NOT_BUILT);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCredential) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, 0, NOT_BUILT);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi initiatorCredential, GSSContext context)
            throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, 0, NOT_BUILT);
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, 0, NOT_BUILT);
    }
}
