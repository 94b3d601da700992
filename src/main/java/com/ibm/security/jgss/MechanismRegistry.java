/*
 * Maps each mechanism Oid to a list of provider and factory entries whose first entry is the
 * factory in use. It starts with the built-in Kerberos entry, whose provider is null. Adding at
 * the front removes any earlier entry from the same provider and puts the new one first; adding at
 * the end does nothing for a provider already listed. Factories are created by reflection from the
 * provider's property when added, and a failure throws FAILURE before that mechanism's list
 * changes.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl knows, each with its factories in order of
 * preference. A Provider names a mechanism's MechanismFactory class in its
 * property GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's Oid.
 */
class MechanismRegistry {

    /**
     * Providers are compared by identity, so two equal but distinct Provider objects count as
     * different.
     */
    private static final class Entry {
        final Provider provider;
        final MechanismFactory factory;

        Entry(Provider provider, MechanismFactory factory) {
            this.provider = provider;
            this.factory = factory;
        }
    }

    /**
     * Keeps registration order for getMechs; each list gets an entry as soon as it is created, so
     * get(0) below finds one.
     */
    private final Map<Oid, List<Entry>> mechs = new LinkedHashMap<Oid, List<Entry>>();

    MechanismRegistry() {
        // The built-in Kerberos mechanism; it cannot be listed while its Oid is unknown.
        Oid krb5 = Krb5MechFactory.getMechanismOid();
        if (krb5 != null) {
            entries(krb5).add(new Entry(Krb5MechFactory.getProvider(), new Krb5MechFactory()));
        }
    }

    Oid[] getMechs() {
        return mechs.keySet().toArray(new Oid[0]);
    }

    /**
     * Tests every known mechanism; one whose factory throws while listing its name types is left
     * out rather than failing the query.
     */
    Oid[] getMechsForName(Oid nameType) {
        List<Oid> result = new ArrayList<Oid>();
        for (Oid mech : mechs.keySet()) {
            try {
                if (nameType.containedIn(getMechFactory(mech).getNameTypes())) {
                    result.add(mech);
                }
            } catch (GSSException e) {
                // a mechanism that cannot tell its name types does not support this one
            }
        }
        return result.toArray(new Oid[0]);
    }

    /**
     * BAD_MECH for an Oid with no registered factory.
     */
    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            throw new GSSException(GSSException.BAD_MECH, 0, String.valueOf(mech));
        }
        return factory.getNameTypes();
    }

    MechanismFactory getMechFactory(Oid mech) {
        List<Entry> list = mechs.get(mech);
        // Null for an unknown mechanism; callers such as getNamesForMech turn that into an error.
        return (list == null) ? null : list.get(0).factory;
    }

    void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        for (Oid oid : mechsOf(p, mech)) {
            // The factory is created before the list is touched, so a class that cannot be loaded
            // leaves this mechanism's entries as they were.
            Entry entry = new Entry(p, createFactory(p, oid));
            List<Entry> list = entries(oid);
            list.removeIf(e -> e.provider == p);
            list.add(0, entry);
        }
    }

    void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        for (Oid oid : mechsOf(p, mech)) {
            List<Entry> list = mechs.get(oid);
            // Checked before creating the factory, so no instance is made for a provider already
            // listed.
            if (list == null || list.stream().noneMatch(e -> e.provider == p)) {
                Entry entry = new Entry(p, createFactory(p, oid));
                entries(oid).add(entry);
            }
        }
    }

    private List<Entry> entries(Oid mech) {
        return mechs.computeIfAbsent(mech, k -> new ArrayList<Entry>());
    }

    // The given mechanism, or with null every mechanism the provider names a factory for.
    private static List<Oid> mechsOf(Provider p, Oid mech) throws GSSException {
        List<Oid> result = new ArrayList<Oid>();
        // A given mechanism is used without checking that the provider names it; createFactory
        // then throws FAILURE if the property is missing.
        if (mech != null) {
            result.add(mech);
            return result;
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                try {
                    // Key suffixes that do not parse as an Oid are skipped; a provider with no
                    // parsable key throws FAILURE with its name.
                    result.add(new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN)));
                } catch (GSSException e) {
                    // not a mechanism property
                }
            }
        }
        if (result.isEmpty()) {
            throw new GSSException(GSSException.FAILURE, 0, p.getName());
        }
        return result;
    }

    private static MechanismFactory createFactory(Provider p, Oid mech) throws GSSException {
        String className = p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech);
        if (className == null) {
            throw new GSSException(GSSException.FAILURE, 0, p.getName() + " " + mech);
        }
        try {
            // A provider class from the bootstrap loader has a null loader, so the thread's
            // context loader is used instead.
            ClassLoader loader = p.getClass().getClassLoader();
            Class<?> c = Class.forName(className, true,
                    (loader != null) ? loader : Thread.currentThread().getContextClassLoader());
            return (MechanismFactory) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A missing class, a constructor that cannot be called or a class that is not a
            // MechanismFactory all become FAILURE naming the class.
            throw new GSSException(GSSException.FAILURE, 0, className + ": " + e);
        }
    }
}
