/*
 * Holds a credential as one element per mechanism, kept in insertion order and each made by the
 * manager from the name canonicalized for that mechanism. Every constructor but the one wrapping
 * an existing element goes through add, which refuses a mechanism already present with
 * DUPLICATE_ELEMENT. Per-mechanism queries go through element(), which throws BAD_MECH for an
 * absent Oid, while the whole-credential queries combine the answers of all elements. dispose
 * disposes every element and empties the map.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API credential: one element a mechanism, each from the mechanism's
 * factory, to which its usage, lifetimes and names are delegated.
 */
public class GSSCredentialImpl implements GSSCredential {

    private final GSSManagerImpl manager;
    /**
     * Insertion order makes getMechs list mechanisms as added and makes getName() use the first
     * one added.
     */
    private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // Default credential: no name, DEFAULT_LIFETIME, and the Kerberos mechanism through the
        // null fallback of the next constructor.
        this(manager, null, DEFAULT_LIFETIME, (Oid) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        this(manager, name, lifetime, new Oid[] {(mech == null) ? GSSManagerImpl.getKrb5MechType() : mech}, usage);
    }

    /**
     * Gives each mechanism the same init and accept lifetime. A repeated Oid in mechs throws
     * DUPLICATE_ELEMENT after the earlier elements were added; an empty array leaves a credential
     * with no elements.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        for (Oid mech : mechs) {
            add(name, lifetime, lifetime, mech, usage);
        }
    }

    /**
     * Wraps an element that already exists, keyed by its own mechanism, without going through add.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) throws GSSException {
        this.manager = manager;
        elements.put(element.getMechanism(), element);
    }

    /**
     * Returns null for an absent mechanism, unlike element(), so contexts can fall back to no
     * credential element.
     */
    GSSCredentialSpi getElement(Oid mech) {
        return elements.get(mech);
    }

    private GSSCredentialSpi element(Oid mech) throws GSSException {
        GSSCredentialSpi element = elements.get(mech);
        if (element == null) {
            throw new GSSException(GSSException.BAD_MECH, 0, String.valueOf(mech));
        }
        return element;
    }

    public void dispose() throws GSSException {
        for (GSSCredentialSpi element : elements.values()) {
            element.dispose();
        }
        elements.clear();
    }

    public GSSName getName() throws GSSException {
        // With no elements, as after dispose, iterator().next() throws NoSuchElementException.
        return getName(elements.keySet().iterator().next());
    }

    public GSSName getName(Oid mech) throws GSSException {
        GSSNameSpi name = element(mech).getName();
        return (name == null) ? null : manager.createName(name);
    }

    public int getRemainingLifetime() throws GSSException {
        // The smallest lifetime that applies to any element, starting from INDEFINITE_LIFETIME: an
        // element that both initiates with 300 and accepts with 600 gives 300, and no elements
        // gives INDEFINITE_LIFETIME.
        int lifetime = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements.values()) {
            if (element.isInitiatorCredential()) {
                lifetime = Math.min(lifetime, element.getInitLifetime());
            }
            if (element.isAcceptorCredential()) {
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
            }
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return element(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return element(mech).getAcceptLifetime();
    }

    public int getUsage() throws GSSException {
        // Usage flags are ORed across elements, so one initiator element and one acceptor element
        // give INITIATE_AND_ACCEPT.
        boolean initiate = false;
        boolean accept = false;
        for (GSSCredentialSpi element : elements.values()) {
            initiate |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        return usage(initiate, accept);
    }

    public int getUsage(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
    }

    private static int usage(boolean initiate, boolean accept) {
        if (initiate && accept) {
            return INITIATE_AND_ACCEPT;
        }
        // When neither flag is set, as with no elements, the result is ACCEPT_ONLY.
        return initiate ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public Oid[] getMechs() throws GSSException {
        return elements.keySet().toArray(new Oid[0]);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
        if (elements.containsKey(mech)) {
            throw new GSSException(GSSException.DUPLICATE_ELEMENT, 0, String.valueOf(mech));
        }
        GSSNameSpi nameElement = null;
        if (name != null) {
            nameElement = ((GSSNameImpl) name.canonicalize(mech)).getMechName(mech);
        }
        // Only ACCEPT_ONLY takes the accept lifetime; INITIATE_ONLY and INITIATE_AND_ACCEPT both
        // take the init lifetime.
        int lifetime = (usage == ACCEPT_ONLY) ? acceptLifetime : initLifetime;
        elements.put(mech, manager.createMechCredential(nameElement, lifetime, usage, 0, mech));
    }
}
