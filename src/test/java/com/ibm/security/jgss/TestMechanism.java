/*
 * Supplies a mechanism factory that tests register through a Provider entry, plus a credential and
 * a context element it hands out. Only the acceptor path works: getMechanismContext taking an
 * acceptor credential builds a Context and stores it in the static lastContext, while name
 * elements, initiator contexts and imports fail with UNAVAILABLE. A Context becomes established
 * after one acceptSecContext call, after which wrap, unwrap, getMIC and verifyMIC work on the
 * framing described in the class comment. The nested Other class gives a second, distinguishable
 * factory for the same OID.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A caller's mechanism, registered through a Provider: an acceptor whose
 * wrap token is the message after a 0x01 byte and whose MIC is the sum of the
 * message's bytes.
 */
public class TestMechanism implements MechanismFactory {

    /**
     * Built through oid so the checked GSSException of the Oid constructor can't block this static
     * initializer; it becomes an IllegalStateException instead.
     */
    static final Oid OID = oid("1.3.6.1.4.1.32473.1");

    /** The context element made last, for a test to look at. */
    static Context lastContext;

    /** A second factory for the same mechanism. */
    public static class Other extends TestMechanism {
    }

    /**
     * Converts the checked exception to an unchecked one, suitable only for OID strings known to
     * be well formed.
     */
    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Provider's constructors are protected, so an empty anonymous subclass is made; its one entry
     * maps the prefixed OID to the factory class name, which the manager resolves.
     */
    static Provider provider(String name, Class<? extends MechanismFactory> factory) {
        Provider p = new Provider(name, "1.0", name) {
        };
        p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + OID, factory.getName());
        return p;
    }

    /**
     * Shared by every unsupported operation, so callers see one major code, UNAVAILABLE, for all
     * of them.
     */
    static GSSException unavailable() {
        return new GSSException(GSSException.UNAVAILABLE);
    }

    public Oid[] getNameTypes() {
        return new Oid[] {GSSName.NT_USER_NAME};
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        throw unavailable();
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        throw unavailable();
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int lifetime, int usage, int options) {
        // The name is ignored; the credential keeps only lifetime and usage.
        return new Credential(lifetime, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi credential, int lifetime)
            throws GSSException {
        throw unavailable();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCredential) {
        // Overwritten on every acceptor context, so a test reads the one made by its own latest
        // call; being static, it carries over between tests.
        lastContext = new Context();
        return lastContext;
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi credential, GSSContext context) throws GSSException {
        throw unavailable();
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        throw unavailable();
    }

    /**
     * A credential whose roles come from usage: ACCEPT_ONLY is acceptor only, INITIATE_ONLY is
     * initiator only, any other value is both.
     */
    static class Credential implements GSSCredentialSpi {
        final int lifetime;
        final int usage;
        boolean disposed;

        Credential(int lifetime, int usage) {
            this.lifetime = lifetime;
            this.usage = usage;
        }

        public Oid getMechanism() {
            return OID;
        }

        public GSSNameSpi getName() {
            return null;
        }

        /**
         * Lifetime is reported only for a role the credential serves; for example usage
         * ACCEPT_ONLY with lifetime 300 gives 0 here and 300 from getAcceptLifetime.
         */
        public int getInitLifetime() {
            return isInitiatorCredential() ? lifetime : 0;
        }

        public int getAcceptLifetime() {
            return isAcceptorCredential() ? lifetime : 0;
        }

        public boolean isInitiatorCredential() {
            return usage != GSSCredential.ACCEPT_ONLY;
        }

        public boolean isAcceptorCredential() {
            return usage != GSSCredential.INITIATE_ONLY;
        }

        public void dispose() {
            disposed = true;
        }
    }

    static class Context implements GSSContextSpi {
        byte[] accepted;
        boolean disposed;

        public Oid getMech() {
            return OID;
        }

        public byte[] initSecContext(byte[] token, int offset, int length) throws GSSException {
            throw unavailable();
        }

        public byte[] acceptSecContext(byte[] token, int offset, int length) {
            // The token slice is copied so later changes to the caller's array don't alter what
            // was accepted; even an empty token leaves a non-null array and so establishes the
            // context.
            accepted = Arrays.copyOfRange(token, offset, offset + length);
            // The reply token is always the single byte 0x02.
            return new byte[] {0x02};
        }

        public boolean isEstablished() {
            return accepted != null;
        }

        public void dispose() {
            disposed = true;
        }

        public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) {
            // Matches the one-byte overhead that wrap adds.
            return maxTokenSize - 1;
        }

        public byte[] wrap(byte[] message, int offset, int length, MessageProp prop) {
            // Message {0x41, 0x42} becomes {0x01, 0x41, 0x42}; the bytes are copied in clear,
            // which is why getConfState reports false.
            byte[] token = new byte[length + 1];
            token[0] = 0x01;
            System.arraycopy(message, offset, token, 1, length);
            return token;
        }

        public byte[] unwrap(byte[] token, int offset, int length, MessageProp prop) throws GSSException {
            // Only the leading marker is checked; the rest of the slice is returned as the
            // message.
            if (token[offset] != 0x01) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            return Arrays.copyOfRange(token, offset + 1, offset + length);
        }

        public byte[] getMIC(byte[] message, int offset, int length, MessageProp prop) {
            // Bytes are signed and the sum keeps only its low eight bits: {0x7F, 0x02} sums to 129
            // and yields 0x81, while {(byte) 0xFF, 0x01} sums to 0 and yields 0x00.
            int sum = 0;
            for (int i = offset; i < offset + length; i++) {
                sum += message[i];
            }
            return new byte[] {(byte) sum};
        }

        public void verifyMIC(byte[] token, int tokenOffset, int tokenLength, byte[] message, int messageOffset,
                              int messageLength, MessageProp prop) throws GSSException {
            // Recomputes the sum over the message and compares it with the single byte at
            // tokenOffset.
            if (getMIC(message, messageOffset, messageLength, prop)[0] != token[tokenOffset]) {
                throw new GSSException(GSSException.BAD_MIC);
            }
        }

        public byte[] export() throws GSSException {
            throw unavailable();
        }

        /**
         * Service requests are accepted and dropped; the get*State methods below report fixed
         * values whatever was requested.
         */
        public void requestMutualAuth(boolean state) {
        }

        public void requestReplayDet(boolean state) {
        }

        public void requestSequenceDet(boolean state) {
        }

        public void requestCredDeleg(boolean state) {
        }

        public void requestAnonymity(boolean state) {
        }

        public void requestConf(boolean state) {
        }

        public void requestInteg(boolean state) {
        }

        public void requestLifetime(int lifetime) {
        }

        public void setChannelBinding(ChannelBinding channelBinding) {
        }

        public boolean getCredDelegState() {
            return false;
        }

        public boolean getMutualAuthState() {
            return false;
        }

        public boolean getReplayDetState() {
            return false;
        }

        public boolean getSequenceDetState() {
            return false;
        }

        public boolean getAnonymityState() {
            return false;
        }

        public boolean isTransferable() {
            return false;
        }

        public boolean isProtReady() {
            // Protection is available exactly when the context is established.
            return isEstablished();
        }

        public boolean getConfState() {
            return false;
        }

        public boolean getIntegState() {
            return true;
        }

        public int getLifetime() {
            return 0;
        }

        public GSSNameSpi getSrcName() {
            return null;
        }

        public GSSNameSpi getTargName() {
            return null;
        }

        public GSSCredentialSpi getDelegCred() {
            return null;
        }
    }
}
