/*
 * Exercises GSSManagerImpl's mechanism registry with providers that map the TestMechanism OID to a
 * factory class name. A fresh manager lists nothing, adding a provider exposes its OID and name
 * types, front-added providers win over end-added ones, and providers with no usable factory are
 * refused with FAILURE. The last test checks that useSubjectCredsOnly follows the system property.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.Test;

class GSSManagerImplTest {

    @Test
    void registeredMechanismIsListedAndFound() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        // A new manager starts empty, so the asserts below show that exactly one mechanism was
        // added.
        assertEquals(0, manager.getMechs().length);

        manager.addProviderAtEnd(TestMechanism.provider("A", TestMechanism.class), TestMechanism.OID);

        assertArrayEquals(new Object[] {TestMechanism.OID}, manager.getMechs());
        // Matching by name type uses the factory's getNameTypes, which lists only NT_USER_NAME, so
        // the anonymous type finds no mechanism.
        assertArrayEquals(new Object[] {TestMechanism.OID}, manager.getMechsForName(GSSName.NT_USER_NAME));
        assertEquals(0, manager.getMechsForName(GSSName.NT_ANONYMOUS).length);
        assertArrayEquals(new Object[] {GSSName.NT_USER_NAME}, manager.getNamesForMech(TestMechanism.OID));
    }

    @Test
    void providerAtFrontIsPreferredToProviderAtEnd() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        Provider end = TestMechanism.provider("End", TestMechanism.class);
        Provider front = TestMechanism.provider("Front", TestMechanism.Other.class);

        // The end provider is added again after the front one; the test expects that repeat not to
        // displace front, whose factory is told apart by the Other subclass.
        manager.addProviderAtEnd(end, TestMechanism.OID);
        manager.addProviderAtFront(front, TestMechanism.OID);
        manager.addProviderAtEnd(end, TestMechanism.OID);
        assertInstanceOf(TestMechanism.Other.class, manager.getMechFactory(TestMechanism.OID));

        // Re-adding end at the front moves it ahead, so the plain TestMechanism factory is picked
        // again; getMechs still gives one OID because both providers serve the same mechanism.
        manager.addProviderAtFront(end, TestMechanism.OID);
        assertFalse(manager.getMechFactory(TestMechanism.OID) instanceof TestMechanism.Other);
        assertEquals(1, manager.getMechs().length);
    }

    @Test
    void providerAddedForAllItsMechanisms() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        // With a null OID the test expects every mechanism the provider lists to be registered,
        // which here is just the one OID.
        manager.addProviderAtFront(TestMechanism.provider("All", TestMechanism.class), null);
        assertArrayEquals(new Object[] {TestMechanism.OID}, manager.getMechs());
    }

    @Test
    void unknownMechanismsAndBadProvidersAreRefused() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        // With nothing registered, asking for the OID's name types fails with BAD_MECH.
        GSSException e = assertThrows(GSSException.class, () -> manager.getNamesForMech(TestMechanism.OID));
        assertEquals(GSSException.BAD_MECH, e.getMajor());

        // Provider's constructors are protected, hence the empty anonymous subclass; this one has
        // no entries at all.
        Provider noFactory = new Provider("None", "1.0", "none") {
        };
        e = assertThrows(GSSException.class, () -> manager.addProviderAtEnd(noFactory, TestMechanism.OID));
        assertEquals(GSSException.FAILURE, e.getMajor());

        Provider notAFactory = new Provider("Bad", "1.0", "bad") {
        };
        // The entry names String, a class that is not a MechanismFactory.
        notAFactory.put(TestMechanism.OID.toString(), String.class.getName());
        e = assertThrows(GSSException.class, () -> manager.addProviderAtFront(notAFactory, TestMechanism.OID));
        assertEquals(GSSException.FAILURE, e.getMajor());
        // Neither refused provider leaves a mechanism behind.
        assertEquals(0, manager.getMechs().length);
    }

    @Test
    void useSubjectCredsOnlyFollowsTheJdkProperty() {
        String name = "javax.security.auth.useSubjectCredsOnly";
        // The property is cleared in finally so later tests in the same JVM see it unset.
        try {
            System.clearProperty(name);
            // Unset means true; only the value "false" is checked as turning it off.
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty(name, "false");
            assertFalse(GSSManagerImpl.useSubjectCredsOnly());
        } finally {
            System.clearProperty(name);
        }
    }
}
