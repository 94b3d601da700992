/*
 * The contract each mechanism's context element meets. GSSContextImpl forwards every GSSContext
 * operation to one of these methods and wraps the returned name and credential elements through
 * its manager.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS-API security context. Tokens are passed
 * without the initial-token framing, which the framework handles.
 */
public interface GSSContextSpi {

    /**
     * Its DER encoding is written ahead of the exported bytes, so that the importing side can pick
     * the factory.
     */
    Oid getMech() throws GSSException;

    /**
     * May return null when there is no token to send; the stream form then writes nothing and
     * reports 0.
     */
    byte[] initSecContext(byte[] token, int offset, int length) throws GSSException;

    byte[] acceptSecContext(byte[] token, int offset, int length) throws GSSException;

    boolean isEstablished();

    void dispose() throws GSSException;

    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    byte[] wrap(byte[] message, int offset, int length, MessageProp prop) throws GSSException;

    byte[] unwrap(byte[] token, int offset, int length, MessageProp prop) throws GSSException;

    byte[] getMIC(byte[] message, int offset, int length, MessageProp prop) throws GSSException;

    void verifyMIC(byte[] token, int tokenOffset, int tokenLength, byte[] message, int messageOffset,
                   int messageLength, MessageProp prop) throws GSSException;

    /**
     * The bytes returned are the ones placed after the Oid in an exported context and later handed
     * to MechanismFactory.getMechanismContext(byte[]); GSSContextImpl drops the element once this
     * succeeds.
     */
    byte[] export() throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    void setChannelBinding(ChannelBinding channelBinding) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;
}
