/*
 * Represents a GSS name either as a raw string with a name type or as mechanism-specific elements,
 * kept in a Hashtable keyed by mechanism OID. canonicalize creates elements on demand through
 * GSSManagerImpl and caches them, and the name counts as a mechanism name (MN) only while exactly
 * one element is cached. export writes the single element into a length-prefixed token, and the
 * byte constructor with NT_EXPORT_NAME parses that same layout back into an element. Equality
 * canonicalizes both names to the default mechanism and compares sorted string keys, and
 * mechNameElement, the element added last, takes precedence over the raw string in toString and
 * getStringNameType.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl
        implements GSSName
{
    /**
     * The two-byte token ID that export writes first and that parseExportName compares against; it
     * is static and mutable, so changing it alters both writing and reading.
     */
    static byte[] exportHeader = {4, 1};
    /**
     * Either the text given by the caller, the bytes decoded with charset, or an element's
     * toString.
     */
    private String nameString = null;
    private Oid nameType = null;
    /**
     * Read once per instance from GSSManagerImpl; if that OID is null, canonicalize(defaultMech)
     * in equals throws BAD_MECH and equals(Object) then returns false.
     */
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    /**
     * The most recently cached element; when set, it overrides nameString and nameType in toString
     * and getStringNameType.
     */
    private GSSNameSpi mechNameElement = null;
    private GSSManagerImpl manager = null;
    /**
     * Maps a mechanism Oid to its GSSNameSpi element. The number of entries decides isMN, export
     * and the shape of buildNameKey.
     */
    private Hashtable mechNames = new Hashtable(4);
    /**
     * Resolved at class load; if Charset.forName rejects the name, class initialization fails.
     */
    private static Charset charset = Charset.forName(decodeOuter(prepareOuter(decodeInner(prepareInner("")))));
    private Debug debug = new Debug();
    public static Oid NT_HOSTBASED_SERVICE_RFC2743;
    /**
     * Indices: 0 null mechanism, 1 new-element debug note, 2 null parsed OID, 3 short token, 4 bad
     * header, 5 null name, 6 not an MN, 7 export failure, 8 the host-based service OID.
     */
    private static String[] strings = new String[]{
            decodeOuter(prepareOuter(decodeInner(prepareInner("")))),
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
     * nameType may be null. No mechanism is contacted here, so mechNames stays empty and isMN is
     * false until canonicalize runs.
     */
    GSSNameImpl(GSSManagerImpl mgr, String nameStr, Oid nameType)
            throws GSSException
    {
        if (nameStr == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[5]);
        }

        this.nameType = nameType;
        this.manager = mgr;
        this.nameString = nameStr;
    }

    GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nameType)
            throws GSSException
    {
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[5]);
        }

        this.nameType = nameType;
        this.manager = mgr;
        // A null type or any type other than NT_EXPORT_NAME treats the bytes as text.
        if ((this.nameType == null) || (!this.nameType.equals(GSSName.NT_EXPORT_NAME))) {
            try {
                this.nameString = new String(name, charset);
            } catch (Exception e) {
                // If decoding with charset throws, the platform default charset is used instead.
                this.nameString = new String(name);
            }
        } else {
            // For an export token, the parsed element becomes the only entry, so the name is an MN
            // straight away and nameString is the element's text.
            GSSNameSpi mechName = parseExportName(name);
            Oid mech = mechName.getMechanism();
            this.nameString = mechName.toString();
            this.mechNames.put(mech, mechName);
            this.mechNameElement = mechName;
        }
    }

    GSSNameImpl(GSSManagerImpl mgr, String nameStr, Oid nameType, Oid mech)
            throws GSSException
    {
        this(mgr, nameStr, nameType);
        // If the byte form was an export token for a different mechanism than mech, this adds a
        // second entry, and isMN then returns false.
        canonicalize(mech == null ? this.defaultMech : mech);
    }

    GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nameType, Oid mech)
            throws GSSException
    {
        this(mgr, name, nameType);
        canonicalize(mech == null ? this.defaultMech : mech);
    }

    public boolean equals(GSSName another)
            throws GSSException
    {
        if (this == another) {
            return true;
        }
        if (another == null) {
            return false;
        }

        // An anonymous name never equals another object, even one with the same text; only the
        // identity check above returns true for it.
        if ((isAnonymous()) || (another.isAnonymous())) {
            return false;
        }

        // Both sides are canonicalized, which caches an element in each name as a side effect and
        // can change their later isMN and hashCode results. The copies returned hold one element
        // each, so their keys are comparable.
        GSSName anotherMN = another.canonicalize(this.defaultMech);

        GSSName thisMN = canonicalize(this.defaultMech);
        // thisMN is always a GSSNameImpl, since canonicalize returns one; another implementation's
        // result compares unequal.
        return (anotherMN instanceof GSSNameImpl)
                && ((GSSNameImpl) thisMN).buildNameKey().equals(((GSSNameImpl) anotherMN).buildNameKey());
    }

    public boolean equals(Object obj)
    {
        try {
            // A non-GSSName argument throws ClassCastException and a failed canonicalize throws
            // GSSException; both end in false. A null argument reaches equals(GSSName) and returns
            // false there.
            return equals((GSSName) obj);
        } catch (Exception e) {
        }
        return false;
    }

    public int hashCode()
    {
        // Uses the current mechNames, so the value changes once canonicalize adds an element.
        return buildNameKey().hashCode();
    }

    private String buildNameKey()
    {
        String nameKey = "";

        int size = this.mechNames.size();
        // With elements, the key is the element count followed by each mechanism plus element
        // text. The entries are sorted so Hashtable iteration order does not matter: two elements
        // always yield the count 2 and then the same two strings in the same order.
        if (size > 0) {
            nameKey = nameKey + size + "";

            String[] names = null;

            Vector v = new Vector(size);
            Enumeration e = this.mechNames.elements();
            while (e.hasMoreElements()) {
                GSSNameSpi name = (GSSNameSpi) e.nextElement();
                v.add(name.getMechanism() + "" + name.toString());
            }
            names = (String[]) v.toArray(new String[0]);

            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                nameKey = nameKey + "" + names[i];
            }
        } else if (this.nameType != null) {
            nameKey = nameKey + "" + this.nameString;
        } else {
            nameKey = nameKey + "" + this.nameString;
        }

        return nameKey;
    }

    public GSSName canonicalize(Oid mech)
            throws GSSException
    {
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0]);
        }
        // Cache lookup first, so a mechanism element is built at most once per mechanism for this
        // name.
        GSSNameSpi mechName = (GSSNameSpi) this.mechNames.get(mech);
        if (mechName == null) {
            this.debug.out(5, strings[1]);
            // Built from the original string and type, so it needs a registered factory for mech,
            // otherwise GSSManagerImpl throws BAD_MECH.
            mechName = createMechName(this.nameString, this.nameType, mech);
            this.mechNames.put(mech, mechName);
            this.mechNameElement = mechName;
        }

        // Returns a new single-element name, which is an MN even when this name caches several
        // elements.
        return new GSSNameImpl(this.manager, mechName);
    }

    public byte[] export()
            throws GSSException
    {
        // Exporting needs exactly one element, so a freshly built string name must be
        // canonicalized first.
        if (!isMN()) {
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, strings[6]);
        }
        try {
            // With one entry, the first element enumerated is the only one.
            GSSNameSpi name = (GSSNameSpi) this.mechNames.elements().nextElement();
            byte[] oid = name.getMechanism().getDER();
            byte[] exportedName = name.export();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(exportHeader, 0, exportHeader.length);

            // Big-endian two bytes, keeping the low 16 bits of the length: an 11-byte DER OID
            // gives 0x00 0x0B.
            buf.write(oid.length >>> 8 & 0xFF);
            buf.write(oid.length >>> 0 & 0xFF);
            buf.write(oid, 0, oid.length);

            // Big-endian four bytes: a 300-byte name gives 0x00 0x00 0x01 0x2C.
            buf.write(exportedName.length >>> 24 & 0xFF);
            buf.write(exportedName.length >>> 16 & 0xFF);
            buf.write(exportedName.length >>> 8 & 0xFF);
            buf.write(exportedName.length >>> 0 & 0xFF);

            buf.write(exportedName, 0, exportedName.length);

            return buf.toByteArray();
        } catch (Exception e) {
            String errmsg = e.toString();
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7], new String[]{errmsg});
        }
        return null;
    }

    public String toString()
    {
        if (this.mechNameElement != null) {
            return this.mechNameElement.toString();
        }
        return this.nameString;
    }

    public Oid getStringNameType()
            throws GSSException
    {
        if (this.mechNameElement != null) {
            return this.mechNameElement.getStringNameType();
        }
        return this.nameType;
    }

    /**
     * A non-null nameType decides alone; only a name with no type asks its element.
     */
    public boolean isAnonymous()
    {
        if (this.nameType != null) {
            return this.nameType.equals(NT_ANONYMOUS);
        }

        if (this.mechNameElement != null) {
            return this.mechNameElement.isAnonymousName();
        }
        return false;
    }

    public boolean isMN()
    {
        return this.mechNames.size() == 1;
    }

    /**
     * Returns only cached elements and never creates one; it is null for a mechanism not yet
     * canonicalized.
     */
    public GSSNameSpi getMechName(Oid mech)
    {
        return (GSSNameSpi) this.mechNames.get(mech);
    }

    // Token layout: 2-byte header, 2-byte OID length, DER OID, 4-byte name length, mechanism name.
    private GSSNameSpi parseExportName(byte[] buf)
            throws GSSException
    {
        int bytesRead = 0;

        // Each length check comes before the bytes it guards are read, and a short buffer reports
        // BAD_NAME with the buffer length.
        if (buf.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3], new Integer[]{new Integer(buf.length)});
        }

        if ((buf[0] != exportHeader[0]) || (buf[1] != exportHeader[1])) {
            // Integer.toHexString widens a signed byte, so a byte of 0x84 prints as ffffff84 in
            // the message.
            String buffer = "" + Integer.toHexString(buf[0]) + "" + Integer.toHexString(buf[1]) + "";

            String expected = "" + Integer.toHexString(exportHeader[0]) + "" + Integer.toHexString(exportHeader[1]) + "";

            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new String[]{buffer, expected});
        }

        bytesRead += 2;

        if (buf.length < bytesRead + 2) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3], new Integer[]{new Integer(buf.length)});
        }

        // Unsigned 16-bit big-endian: bytes 0x00 0x0B give oidLen 11.
        int oidLen = ((buf[bytesRead] & 0xFF) << 8) + ((buf[(bytesRead + 1)] & 0xFF) << 0);
        bytesRead += 2;

        if (buf.length < bytesRead + oidLen) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3], new Integer[]{new Integer(buf.length)});
        }

        byte[] oidBuffer = new byte[oidLen];
        System.arraycopy(buf, bytesRead, oidBuffer, 0, oidBuffer.length);
        bytesRead += oidLen;

        // The Oid constructor parses the DER bytes and throws GSSException if they are malformed.
        Oid mech = new Oid(oidBuffer);
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2]);
        }

        if (buf.length < bytesRead + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3], new Integer[]{new Integer(buf.length)});
        }

        // Assembled as a signed 32-bit value, so a first byte of 0x80 or more gives a negative
        // length; for example 0x80 0x00 0x00 0x00 is Integer.MIN_VALUE.
        int dataLen = ((buf[bytesRead] & 0xFF) << 24) + ((buf[(bytesRead + 1)] & 0xFF) << 16) + ((buf[(bytesRead + 2)] & 0xFF) << 8) + ((buf[(bytesRead + 3)] & 0xFF) << 0);

        bytesRead += 4;

        // Comparing against the remaining count by subtraction avoids overflow in bytesRead +
        // dataLen; any bytes after the name are ignored.
        if ((dataLen < 0) || (buf.length - bytesRead < dataLen)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3], new Integer[]{new Integer(buf.length)});
        }

        byte[] dataBuffer = new byte[dataLen];

        System.arraycopy(buf, bytesRead, dataBuffer, 0, dataBuffer.length);

        return importMechName(dataBuffer, mech);
    }

    private GSSNameSpi importMechName(byte[] name, Oid type)
            throws GSSException
    {
        // The NT_EXPORT_NAME type tells the factory that the bytes are the mechanism's export
        // form; a missing factory gives BAD_MECH.
        return this.manager.createNameElement(name, GSSName.NT_EXPORT_NAME, type);
    }

    private GSSNameSpi createMechName(String name, Oid type, Oid mech)
            throws GSSException
    {
        return this.manager.createNameElement(name, type, mech);
    }

    /**
     * Wraps an existing element as the only entry; type and text come from the element, and
     * nothing here throws a GSSException.
     */
    GSSNameImpl(GSSManagerImpl mgr, GSSNameSpi mechName)
    {
        this.manager = mgr;
        Oid mech = mechName.getMechanism();
        this.mechNames.put(mech, mechName);
        this.mechNameElement = mechName;
        this.nameType = mechName.getStringNameType();
        this.nameString = mechName.toString();
    }

    // A one-character string gets its character flipped; other strings pass through unchanged.
    private static char[] prepareOuter(String text)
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
        // Flips bits of the single char in place in a fresh array.
        current[0] ^= 0x2c;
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
        // An empty array skips the transform and returns an empty interned String.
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
                        key = 82;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 44;
                        break;
                }
                target[position] = (char) (ch ^ key);
                index++;
                // limit is nonzero here, so the loop hands control back to the bounds check after
                // each char.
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
        current[0] ^= 4;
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
                        key = 122;
                        break;
                    case 1:
                        key = 58;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 26;
                        break;
                    default:
                        key = 4;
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
     * Runs after strings and charset are set, because static initializers run in textual order.
     */
    static
    {
        try
        {
            // If building the Oid throws, the error is logged at debug level 5 and the field stays
            // null.
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid(strings[8]);
        } catch (Exception e) {
            (new Debug()).out(5, decodeOuter(prepareOuter(decodeInner(prepareInner("")))) + e.toString());
        }
    }
}
