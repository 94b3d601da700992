/*
 * Creates the name, credential and context elements of one GSS-API mechanism. MechanismRegistry
 * instantiates it by reflection through its no-argument constructor.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the elements of one GSS-API mechanism. A java.security.Provider
 * names the implementing class, which needs a public no-argument constructor.
 */
public interface MechanismFactory {

    /**
     * Consulted by MechanismRegistry.getMechsForName; throwing leaves the mechanism out of that
     * answer.
     */
    Oid[] getNameTypes() throws GSSException;

    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int lifetime, int usage, int options) throws GSSException;

    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi initiatorCredential, int lifetime)
            throws GSSException;

    GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCredential) throws GSSException;

    GSSContextSpi getMechanismContext(GSSCredentialSpi initiatorCredential, GSSContext context) throws GSSException;

    /**
     * Receives the bytes that follow the Oid in a context exported by GSSContextImpl.
     */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
