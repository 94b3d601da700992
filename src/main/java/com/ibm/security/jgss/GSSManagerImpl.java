/*
 * Implements GSSManager by passing mechanism queries and provider ordering to one
 * MechanismRegistry, and by building name, credential and context wrappers that are each handed
 * this manager. The package-level and public helpers in the second half look up a MechanismFactory
 * for a mechanism OID and ask it for a mechanism-specific name, credential or context element;
 * when no factory is found they raise BAD_MECH through I18NException. Static state is built at
 * class load in textual order: the strings table first, then the static block, which turns table
 * entries into the public mechanism OIDs and logs instead of throwing if that fails.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager
{
    /**
     * Assigned once in the constructor; every mechanism lookup and provider change in this class
     * goes through this instance.
     */
    private MechanismRegistry mechRegistry = null;
    /**
     * Each entry is produced at class load by running a literal through prepareInner, decodeInner,
     * prepareOuter and decodeOuter in that order. Index 0 serves name elements, 1 contexts, 2
     * credentials, and 3 to 7 the OIDs built in the static block. The table must be declared above
     * that block, because static initializers run in textual order.
     */
    private static String[] strings = new String[]{
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
            decodeOuter(prepareOuter(decodeInner(prepareInner(""))))
    };
    /**
     * Assigned in the static block. It stays null if building any earlier OID there throws, and
     * getKrb5MechType then returns null.
     */
    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;
    public static Oid MECH_TYPE_SPNEGO;
    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
    /**
     * A blank final set at the end of the static block, outside its try, so it is assigned even
     * when OID construction fails.
     */
    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN;

    public GSSManagerImpl() throws GSSException
    {
        // A GSSException from the registry propagates, so a manager never exists without a
        // registry.
        this.mechRegistry = new MechanismRegistry();
    }

    public Oid[] getMechs()
    {
        return this.mechRegistry.getMechs();
    }

    public Oid[] getMechsForName(Oid nameType)
    {
        return this.mechRegistry.getMechsForName(nameType);
    }

    public Oid[] getNamesForMech(Oid mech) throws GSSException
    {
        return this.mechRegistry.getNamesForMech(mech);
    }

    /**
     * No mechanism is given, so GSSNameImpl only stores the string and type; a mechanism element
     * is created later by canonicalize.
     */
    public GSSName createName(String nameStr, Oid nameType) throws GSSException
    {
        return new GSSNameImpl(this, nameStr, nameType);
    }

    public GSSName createName(byte[] name, Oid nameType) throws GSSException
    {
        return new GSSNameImpl(this, name, nameType);
    }

    /**
     * GSSNameImpl canonicalizes at once to mech, or to the Kerberos 5 OID when mech is null, so a
     * missing factory fails here rather than later.
     */
    public GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException
    {
        return new GSSNameImpl(this, nameStr, nameType, mech);
    }

    /**
     * For an NT_EXPORT_NAME type, the bytes are parsed as an export token before canonicalizing to
     * mech.
     */
    public GSSName createName(byte[] name, Oid nameType, Oid mech) throws GSSException
    {
        return new GSSNameImpl(this, name, nameType, mech);
    }

    public GSSCredential createCredential(int usage) throws GSSException
    {
        return new GSSCredentialImpl(this, usage);
    }

    public GSSCredential createCredential(GSSName aName, int lifetime, Oid mech, int usage) throws GSSException
    {
        return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
    }

    public GSSCredential createCredential(GSSName aName, int lifetime, Oid[] mechs, int usage) throws GSSException
    {
        return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
    }

    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myInitiatorCred, int lifetime) throws GSSException
    {
        return new GSSContextImpl(this, peer, mech, myInitiatorCred, lifetime);
    }

    public GSSContext createContext(GSSCredential myAcceptorCredential) throws GSSException
    {
        return new GSSContextImpl(this, myAcceptorCredential);
    }

    public GSSContext createContext(byte[] interProcessToken) throws GSSException
    {
        return new GSSContextImpl(this, interProcessToken);
    }

    /**
     * Provider ordering is kept by the registry; this manager keeps no list of its own.
     */
    public void addProviderAtFront(Provider p, Oid mech) throws GSSException
    {
        this.mechRegistry.addProviderAtFront(p, mech);
    }

    public void addProviderAtEnd(Provider p, Oid mech) throws GSSException
    {
        this.mechRegistry.addProviderAtEnd(p, mech);
    }

    /**
     * Reads the setting through UseSubjectCredsAction inside a privileged block, so the caller's
     * own permissions do not limit the read.
     */
    public static boolean useSubjectCredsOnly()
    {
        String val = (String) AccessController.doPrivileged(new UseSubjectCredsAction());
        // An unset value means true.
        if (val == null) {
            return true;
        }
        // Boolean(String) is true only for "true" in any case. For example "TRUE" gives true, and
        // "yes" or "1" give false.
        return new Boolean(val).booleanValue();
    }

    /**
     * Read by GSSNameImpl for its default mechanism; it is null if the static block failed.
     */
    final static Oid getKrb5MechType()
    {
        return MECH_TYPE_KRB5;
    }

    /**
     * Returns null when no factory is registered for mech, and every caller below checks for that
     * before using the result.
     */
    MechanismFactory getMechFactory(Oid mech)
    {
        return this.mechRegistry.getMechFactory(mech);
    }

    /**
     * Called by GSSNameImpl.canonicalize to turn a stored string into an element of one mechanism.
     */
    GSSNameSpi createNameElement(String nameStr, Oid nameType, Oid mech) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        // The null check must come before the factory call; the error carries the mechanism's
        // dotted form as its argument.
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[]{mech.toString()});
        }
        return factory.getNameElement(nameStr, nameType);
    }

    /**
     * GSSNameImpl calls this with NT_EXPORT_NAME to rebuild an element from the name bytes of an
     * export token.
     */
    GSSNameSpi createNameElement(byte[] name, Oid nameType, Oid mech) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[]{mech.toString()});
        }
        return factory.getNameElement(name, nameType);
    }

    /**
     * The usage and opt values are handed to the factory unchanged; a missing factory reports with
     * table entry 2.
     */
    public GSSCredentialSpi createMechCredential(GSSNameSpi name, int lifetime, int usage, int opt, Oid mech) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[]{mech.toString()});
        }
        return factory.getCredentialElement(name, lifetime, usage, opt);
    }

    /**
     * Initiator form, with a target name; all four context helpers report a missing factory with
     * table entry 1.
     */
    public GSSContextSpi createMechContext(GSSNameSpi name, GSSCredentialSpi credentials, int lifetime, Oid mech) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[]{mech.toString()});
        }
        return factory.getMechanismContext(name, credentials, lifetime);
    }

    /**
     * Acceptor form: only the acceptor credential is given, with no peer name.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myAcceptorCredential, Oid mech) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[]{mech.toString()});
        }
        return factory.getMechanismContext(myAcceptorCredential);
    }

    /**
     * Passes an existing GSSContext along with the initiator credential to the factory.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myInitiatorCredential, Oid mech, GSSContext export) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[]{mech.toString()});
        }
        return factory.getMechanismContext(myInitiatorCredential, export);
    }

    /**
     * Rebuilds a mechanism context from bytes produced by an earlier context export.
     */
    public GSSContextSpi createMechContext(byte[] exportedContext, Oid mech) throws GSSException
    {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[]{mech.toString()});
        }
        return factory.getMechanismContext(exportedContext);
    }

    /**
     * The GSSNameImpl constructor records nameElement as its sole element, so the result is a
     * mechanism name and isMN returns true.
     */
    public GSSNameImpl createName(GSSNameSpi nameElement) throws GSSException
    {
        return new GSSNameImpl(this, nameElement);
    }

    GSSCredentialImpl wrapCredential(GSSCredentialSpi gssCredElement) throws GSSException
    {
        return new GSSCredentialImpl(this, gssCredElement);
    }

    // A one-character string gets its character flipped; other strings pass through unchanged.
    private static char[] prepareOuter(String text)
    {
        char[] chars = text.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        // The loop body runs once: any length other than one returns the array as is, and for
        // length one the condition length == 0 is false.
        do {
            length = current.length;
            result = chars;
            if (length != 1) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        // toCharArray gave a fresh array, so flipping the single char in place leaves the literal
        // unchanged.
        current[0] ^= 0x20;
        return result;
    }

    // XORs every character with a repeating five-value key and interns the result.
    private static String decodeOuter(char[] chars)
    {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int checkBounds;
        // A one-char array goes straight to the transform; any other length checks bounds first,
        // so an empty array returns at once.
        if (length == 1) {
            checkBounds = 0;
        } else {
            checkBounds = 1;
        }
        while (true) {
            if (checkBounds != 0) {
                if (limit <= index) {
                    // Interned so equal results share one String instance.
                    return new String(buffer).intern();
                }
                checkBounds = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                // Example with length 2: the bounds check passes, position 0 is XORed with the key
                // for index 0, and control returns to the check; position 1 follows, then index 2
                // reaches limit and the String is returned. The key repeats every five positions.
                char ch = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 87;
                        break;
                    default:
                        key = 32;
                        break;
                }
                target[position] = (char) (ch ^ key);
                index++;
                // limit is at least one whenever this point is reached, so each pass changes one
                // char and goes back to the bounds check.
                if (limit != 0) {
                    checkBounds = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }

    // A one-character string gets its character flipped; other strings pass through unchanged.
    private static char[] prepareInner(String text)
    {
        char[] chars = text.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            if (length != 1) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        // Unlike prepareOuter, this flips a different bit of the single char.
        current[0] ^= 2;
        return result;
    }

    // XORs every character with a repeating five-value key and interns the result.
    private static String decodeInner(char[] chars)
    {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int checkBounds;
        if (length == 1) {
            checkBounds = 0;
        } else {
            checkBounds = 1;
        }
        while (true) {
            if (checkBounds != 0) {
                if (limit <= index) {
                    return new String(buffer).intern();
                }
                checkBounds = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                char ch = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 100;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 2;
                        break;
                }
                target[position] = (char) (ch ^ key);
                index++;
                if (limit != 0) {
                    checkBounds = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }

    /**
     * Turns table entries 5, 3, 6, 4 and 7 into mechanism OIDs, in that order.
     */
    static
    {
        try {
            MECH_TYPE_KRB5 = new Oid(strings[5]);
            MECH_TYPE_KRB5_RFC1510 = new Oid(strings[3]);

            MECH_TYPE_SPKM1 = new Oid(strings[6]);
            MECH_TYPE_SPKM2 = new Oid(strings[4]);
            MECH_TYPE_SPNEGO = new Oid(strings[7]);
        } catch (Exception e) {
            (new Debug()).out(5, decodeOuter(prepareOuter(decodeInner(prepareInner("")))) + e.toString());
        }
        GSS_PROVIDER_PROPERTY_PREFIX_LEN = "".length();
    }
}
