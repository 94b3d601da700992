package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS-API name.
 */
public interface GSSNameSpi {

    Oid getMechanism();

    byte[] export() throws GSSException;

    Oid getStringNameType();

    boolean isAnonymousName();
}
