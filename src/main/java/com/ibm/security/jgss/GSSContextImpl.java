/*
 * Wraps one mechanism's context element behind the GSS-API context interface and forwards nearly
 * every call to it. The initiator constructor builds the element at once, the acceptor constructor
 * leaves it null until the first acceptSecContext reads the mechanism from the token framing, and
 * the third constructor rebuilds it from an exported token. The element is the only state that
 * changes: dispose and export clear it, after which the operations throw NO_CONTEXT and the state
 * queries report false or zero. Each stream form reads its whole input, calls the array form and
 * writes any result.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSS-API security context, delegated to a mechanism's context element.
 * An acceptor finds the mechanism in the framing of the first token it gets.
 */
public class GSSContextImpl implements GSSContext {

    private final GSSManagerImpl manager;
    private final boolean initiator;
    /**
     * May be null, in which case every mechanism context is created with a null credential
     * element.
     */
    private GSSCredentialImpl credential;
    /**
     * Null for an acceptor before its first token, and after dispose or export.
     */
    private GSSContextSpi element;

    /**
     * Builds an initiator context at once. A null mech falls back to the Kerberos Oid before the
     * peer name is canonicalized, so the name element and the context element belong to the same
     * mechanism.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential initiatorCredential, int lifetime)
            throws GSSException {
        this.manager = manager;
        this.initiator = true;
        this.credential = (GSSCredentialImpl) initiatorCredential;
        if (mech == null) {
            mech = GSSManagerImpl.getKrb5MechType();
        }
        GSSNameSpi peerElement = ((GSSNameImpl) peer.canonicalize(mech)).getMechName(mech);
        // getElement returns null when the credential holds no element for this mechanism, so the
        // element is then created exactly as if no credential had been given.
        GSSCredentialSpi credElement = (credential == null) ? null : credential.getElement(mech);
        this.element = manager.createMechContext(peerElement, credElement, lifetime, mech);
    }

    /**
     * Builds an acceptor context with no element; which mechanism to use is learned only from the
     * first token passed to acceptSecContext.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential acceptorCredential) {
        this.manager = manager;
        this.initiator = false;
        this.credential = (GSSCredentialImpl) acceptorCredential;
    }

    // An exported context: the mechanism's DER-encoded Oid, then the mechanism's token.
    GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
        this.manager = manager;
        ByteArrayInputStream is = new ByteArrayInputStream(interProcessToken);
        // new Oid(is) consumes just the DER-encoded Oid, so readAllBytes then yields the
        // mechanism's token; this is the layout export writes, Oid first and the element's bytes
        // after.
        Oid mech = new Oid(is);
        this.element = manager.createMechContext(is.readAllBytes(), mech);
        // A context imported this way always reports isInitiator() false, whichever side exported
        // it.
        this.initiator = false;
    }

    /**
     * Shared guard for the operations that need a mechanism: they throw NO_CONTEXT rather than a
     * NullPointerException.
     */
    private GSSContextSpi element() throws GSSException {
        if (element == null) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }
        return element;
    }

    /**
     * Buffers the whole stream in memory; an I/O error is reported as DEFECTIVE_TOKEN with the
     * exception's text.
     */
    private static byte[] read(InputStream is) throws GSSException {
        try {
            return is.readAllBytes();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    /**
     * A null token writes nothing, which is how a step with no output token reaches the stream
     * forms; an I/O error becomes FAILURE.
     */
    private static void write(OutputStream os, byte[] token) throws GSSException {
        try {
            if (token != null) {
                os.write(token);
            }
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    public byte[] initSecContext(byte[] token, int offset, int length) throws GSSException {
        return element().initSecContext(token, offset, length);
    }

    public int initSecContext(InputStream is, OutputStream os) throws GSSException {
        byte[] token = read(is);
        byte[] out = initSecContext(token, 0, token.length);
        write(os, out);
        // The count of bytes written, 0 when the element returned no token.
        return (out == null) ? 0 : out.length;
    }

    public byte[] acceptSecContext(byte[] token, int offset, int length) throws GSSException {
        // Only the first call for an acceptor takes this branch. TokenHeader checks the 0x60 tag,
        // reads the DER length and the Oid, and gives the token length as that length minus the
        // Oid's encoded size, so a header length of 13 with an 11-byte Oid encoding leaves 2 token
        // bytes. Later calls hand the token to the element unchanged.
        if (element == null) {
            ByteArrayInputStream is = new ByteArrayInputStream(token, offset, length);
            TokenHeader header = new TokenHeader(is);
            Oid mech = header.getMechanism();
            GSSCredentialSpi credElement = (credential == null) ? null : credential.getElement(mech);
            element = manager.createMechContext(credElement, mech);
            // Math.max keeps a header length shorter than the Oid encoding from yielding a
            // negative array size.
            length = Math.max(0, header.getMechTokenLen());
            token = new byte[length];
            offset = 0;
            // readNBytes returns fewer bytes when the input ends early, which is rejected as
            // DEFECTIVE_TOKEN; bytes past the declared length are ignored.
            if (is.readNBytes(token, 0, length) != length) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
        }
        return element.acceptSecContext(token, offset, length);
    }

    public void acceptSecContext(InputStream is, OutputStream os) throws GSSException {
        byte[] token = read(is);
        write(os, acceptSecContext(token, 0, token.length));
    }

    public boolean isEstablished() {
        // False before an acceptor has seen a token and after dispose or export, without throwing.
        return element != null && element.isEstablished();
    }

    /**
     * Calling it again, or after export, does nothing because the element is already null.
     */
    public void dispose() throws GSSException {
        if (element != null) {
            element.dispose();
            element = null;
        }
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        return element().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] message, int offset, int length, MessageProp prop) throws GSSException {
        return element().wrap(message, offset, length, prop);
    }

    public void wrap(InputStream is, OutputStream os, MessageProp prop) throws GSSException {
        byte[] message = read(is);
        write(os, wrap(message, 0, message.length, prop));
    }

    public byte[] unwrap(byte[] token, int offset, int length, MessageProp prop) throws GSSException {
        return element().unwrap(token, offset, length, prop);
    }

    public void unwrap(InputStream is, OutputStream os, MessageProp prop) throws GSSException {
        byte[] token = read(is);
        write(os, unwrap(token, 0, token.length, prop));
    }

    public byte[] getMIC(byte[] message, int offset, int length, MessageProp prop) throws GSSException {
        return element().getMIC(message, offset, length, prop);
    }

    public void getMIC(InputStream is, OutputStream os, MessageProp prop) throws GSSException {
        byte[] message = read(is);
        write(os, getMIC(message, 0, message.length, prop));
    }

    public void verifyMIC(byte[] token, int tokenOffset, int tokenLength, byte[] message, int messageOffset,
                          int messageLength, MessageProp prop) throws GSSException {
        element().verifyMIC(token, tokenOffset, tokenLength, message, messageOffset, messageLength, prop);
    }

    public void verifyMIC(InputStream tokenStream, InputStream messageStream, MessageProp prop) throws GSSException {
        byte[] token = read(tokenStream);
        byte[] message = read(messageStream);
        verifyMIC(token, 0, token.length, message, 0, message.length, prop);
    }

    /**
     * The element() guard throws NO_CONTEXT when there is nothing to export. The field is cleared
     * only after both parts are written, so a failing element.export() leaves the context usable;
     * afterwards every operation throws NO_CONTEXT.
     */
    public byte[] export() throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(element().getMech().getDER());
        out.writeBytes(element.export());
        element = null;
        return out.toByteArray();
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        element().requestMutualAuth(state);
    }

    public void requestReplayDet(boolean state) throws GSSException {
        element().requestReplayDet(state);
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        element().requestSequenceDet(state);
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        element().requestCredDeleg(state);
    }

    public void requestAnonymity(boolean state) throws GSSException {
        element().requestAnonymity(state);
    }

    public void requestConf(boolean state) throws GSSException {
        element().requestConf(state);
    }

    public void requestInteg(boolean state) throws GSSException {
        element().requestInteg(state);
    }

    public void requestLifetime(int lifetime) throws GSSException {
        element().requestLifetime(lifetime);
    }

    public void setChannelBinding(ChannelBinding channelBinding) throws GSSException {
        element().setChannelBinding(channelBinding);
    }

    /**
     * Like the other state queries, it answers false instead of throwing when there is no element.
     */
    public boolean getCredDelegState() {
        return element != null && element.getCredDelegState();
    }

    public boolean getMutualAuthState() {
        return element != null && element.getMutualAuthState();
    }

    public boolean getReplayDetState() {
        return element != null && element.getReplayDetState();
    }

    public boolean getSequenceDetState() {
        return element != null && element.getSequenceDetState();
    }

    public boolean getAnonymityState() {
        return element != null && element.getAnonymityState();
    }

    public boolean isTransferable() throws GSSException {
        return element().isTransferable();
    }

    public boolean isProtReady() {
        return element != null && element.isProtReady();
    }

    public boolean getConfState() {
        return element != null && element.getConfState();
    }

    public boolean getIntegState() {
        return element != null && element.getIntegState();
    }

    public int getLifetime() {
        // Zero when there is no element.
        return (element == null) ? 0 : element.getLifetime();
    }

    /**
     * The manager wraps the mechanism's name element as a GSSName; a null name from the element is
     * passed through as null.
     */
    public GSSName getSrcName() throws GSSException {
        GSSNameSpi name = element().getSrcName();
        return (name == null) ? null : manager.createName(name);
    }

    public GSSName getTargName() throws GSSException {
        GSSNameSpi name = element().getTargName();
        return (name == null) ? null : manager.createName(name);
    }

    public Oid getMech() throws GSSException {
        return element().getMech();
    }

    public GSSCredential getDelegCred() throws GSSException {
        GSSCredentialSpi delegated = element().getDelegCred();
        // A delegated credential element is wrapped by the manager into a full credential; null
        // means none was delegated.
        return (delegated == null) ? null : manager.wrapCredential(delegated);
    }

    public boolean isInitiator() throws GSSException {
        // Fixed by the constructor that was used, never by the element.
        return initiator;
    }
}
