/*
 * Exercises GSSManagerImpl against a test mechanism that is registered at the front of a fresh
 * manager before each test. The tests check that credentials and contexts created through the
 * manager delegate to the mechanism's own elements. For credentials this covers lifetimes, usage
 * and disposal. For contexts it covers token acceptance, wrap, unwrap, MIC and disposal. Error
 * cases check the GSSException major codes for unknown mechanisms, duplicate elements, unframed
 * tokens, bad MICs and use after disposal.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CredentialAndContextTest {

    private GSSManagerImpl manager;

    /**
     * Each test gets a new manager, so registrations and state cannot carry over between tests.
     */
    @BeforeEach
    void register() throws Exception {
        manager = new GSSManagerImpl();
        manager.addProviderAtFront(TestMechanism.provider("Test", TestMechanism.class), TestMechanism.OID);
    }

    // An initial context token: 0x60, its length, the mechanism's Oid, the mechanism's token.
    static byte[] initialToken(Oid mech, byte[] inner) throws GSSException {
        // The framing uses a one-byte DER short-form length, so the Oid encoding and the inner
        // token together must stay under 128 bytes.
        byte[] oid = mech.getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        out.write(oid.length + inner.length);
        out.writeBytes(oid);
        out.writeBytes(inner);
        return out.toByteArray();
    }

    @Test
    void credentialComesFromTheMechanismElement() throws Exception {
        GSSCredential credential = manager.createCredential(null, 600, TestMechanism.OID, GSSCredential.ACCEPT_ONLY);

        assertInstanceOf(GSSCredentialImpl.class, credential);
        assertEquals(GSSCredential.ACCEPT_ONLY, credential.getUsage());
        assertEquals(GSSCredential.ACCEPT_ONLY, credential.getUsage(TestMechanism.OID));
        assertEquals(600, credential.getRemainingLifetime());
        assertEquals(600, credential.getRemainingAcceptLifetime(TestMechanism.OID));
        // An accept-only credential is expected to report zero lifetime for initiating.
        assertEquals(0, credential.getRemainingInitLifetime(TestMechanism.OID));
        assertArrayEquals(new Object[] {TestMechanism.OID}, credential.getMechs());

        // getElement exposes the mechanism credential, so the test can see whether disposing the
        // wrapper reaches it.
        TestMechanism.Credential element =
                (TestMechanism.Credential) ((GSSCredentialImpl) credential).getElement(TestMechanism.OID);
        credential.dispose();
        assertTrue(element.disposed);
    }

    @Test
    void credentialErrors() throws Exception {
        GSSCredential credential = manager.createCredential(null, 0, TestMechanism.OID, GSSCredential.INITIATE_ONLY);
        // An Oid never registered with this manager, used for the BAD_MECH cases.
        Oid unknown = new Oid("1.3.6.1.4.1.32473.2");

        GSSException e = assertThrows(GSSException.class, () -> credential.getRemainingInitLifetime(unknown));
        assertEquals(GSSException.BAD_MECH, e.getMajor());
        // Adding the mechanism the credential already holds must fail as DUPLICATE_ELEMENT.
        e = assertThrows(GSSException.class,
                () -> credential.add(null, 0, 0, TestMechanism.OID, GSSCredential.INITIATE_ONLY));
        assertEquals(GSSException.DUPLICATE_ELEMENT, e.getMajor());
        e = assertThrows(GSSException.class,
                () -> manager.createCredential(null, 0, unknown, GSSCredential.ACCEPT_ONLY));
        assertEquals(GSSException.BAD_MECH, e.getMajor());
    }

    @Test
    void contextReachesTheMechanismElement() throws Exception {
        GSSCredential credential = manager.createCredential(null, 0, TestMechanism.OID, GSSCredential.ACCEPT_ONLY);
        GSSContext context = manager.createContext(credential);
        assertInstanceOf(GSSContextImpl.class, context);
        assertFalse(context.isEstablished());

        // The acceptor must strip the 0x60 framing and the Oid, pass only 7, 8, 9 to the mechanism
        // context, and return 0x02 as the reply.
        byte[] token = initialToken(TestMechanism.OID, new byte[] {7, 8, 9});
        assertArrayEquals(new byte[] {0x02}, context.acceptSecContext(token, 0, token.length));
        // lastContext is how the test reaches the element the manager created inside the context.
        TestMechanism.Context element = TestMechanism.lastContext;
        assertArrayEquals(new byte[] {7, 8, 9}, element.accepted);
        assertTrue(context.isEstablished());
        assertEquals(TestMechanism.OID, context.getMech());
        assertFalse(context.isInitiator());

        // QOP 0 without privacy; the same MessageProp is reused for every per-message call.
        MessageProp prop = new MessageProp(0, false);
        byte[] message = {10, 20, 30};
        byte[] wrapped = context.wrap(message, 0, message.length, prop);
        assertArrayEquals(new byte[] {1, 10, 20, 30}, wrapped);
        assertArrayEquals(message, context.unwrap(wrapped, 0, wrapped.length, prop));

        byte[] mic = context.getMIC(message, 0, message.length, prop);
        assertArrayEquals(new byte[] {60}, mic);
        context.verifyMIC(mic, 0, 1, message, 0, message.length, prop);
        // A MIC byte that differs from the one produced must be rejected with BAD_MIC.
        GSSException e = assertThrows(GSSException.class,
                () -> context.verifyMIC(new byte[] {61}, 0, 1, message, 0, message.length, prop));
        assertEquals(GSSException.BAD_MIC, e.getMajor());

        // Disposal must reach the element, end establishment, and make later per-message calls
        // fail with NO_CONTEXT.
        context.dispose();
        assertTrue(element.disposed);
        assertFalse(context.isEstablished());
        e = assertThrows(GSSException.class, () -> context.wrap(message, 0, message.length, prop));
        assertEquals(GSSException.NO_CONTEXT, e.getMajor());
    }

    @Test
    void acceptorRefusesUnframedTokensAndUnknownMechanisms() throws Exception {
        GSSContext context = manager.createContext((GSSCredential) null);
        // Two bytes without the 0x60 initial-token framing give DEFECTIVE_TOKEN, while a
        // well-framed token naming an unregistered Oid gives BAD_MECH instead.
        GSSException e = assertThrows(GSSException.class, () -> context.acceptSecContext(new byte[] {1, 2}, 0, 2));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());

        byte[] token = initialToken(new Oid("1.3.6.1.4.1.32473.2"), new byte[] {1});
        e = assertThrows(GSSException.class, () -> context.acceptSecContext(token, 0, token.length));
        assertEquals(GSSException.BAD_MECH, e.getMajor());
    }
}
