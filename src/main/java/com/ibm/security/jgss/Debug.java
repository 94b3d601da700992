/*
 * Keeps a per-instance set of enabled trace categories in a BitSet and prints messages for those
 * categories to standard output. The class initializer reads a debug property once through
 * DebugPropertyAction under AccessController.doPrivileged. Each constructor fills the set from
 * that property, unless the caller supplies a BitSet. The out methods print text or a hex dump,
 * prefixed per category, when that category or OPTS_ALL is enabled. set and unset change the set
 * at run time, and an exception during output empties the set, which silences every later call.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * The constant values double as BitSet indices 1 to 11, and no constant uses index 0. OPTS_ALL
     * and OPTS_OFF are control values rather than output categories, so both out methods ignore
     * them.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * Sized so that every constant fits as an index; BitSet grows on demand anyway, so this is
     * only an initial capacity.
     */
    private final int categoryCount = 12;
    /**
     * Bit i set means category i is enabled. Replacing the whole BitSet, rather than clearing
     * bits, is how the code turns every category off.
     */
    private BitSet options = new BitSet(categoryCount);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Shared by all instances and read once at class initialization; it is null when reading the
     * property threw.
     */
    private static String debugProperty;
    private static String exitMessage;
    /**
     * Indexed by category and holds 12 entries, so only categories 0 to 11 can be printed. A
     * higher category that is enabled throws ArrayIndexOutOfBoundsException inside out, which then
     * empties options.
     */
    private static final String[] outputPrefixes;
    /**
     * Holds 36 entries built at class initialization by the four helper transforms. They serve as
     * error-message prefixes, tokenizer delimiters, property tokens, toString labels and resource
     * keys.
     */
    private static String[] keywords = new String[]{xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))
        , xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))) };

    /**
     * If parsing the property throws, the exception is printed after keywords[0] and all tracing
     * is turned off.
     */
    public Debug() {
        try {
            this.loadOptionsFromProperty();
        } catch (Exception exception) {
            System.out.println(keywords[0] + exception.toString());
            this.options = new BitSet(categoryCount);
        }

    }

    /**
     * A non-null BitSet is stored as given, not copied, so later set and unset calls change the
     * caller's object until set(OPTS_OFF) or unset(OPTS_ALL) replaces it. Null falls back to the
     * property.
     */
    public Debug(BitSet initialOptions) {
        try {
            if(initialOptions != null) {
                this.options = initialOptions;
            } else {
                this.loadOptionsFromProperty();
            }
        } catch (Exception exception) {
            System.out.println(keywords[0] + exception.toString());
            new BitSet(categoryCount);
        }

    }

    /**
     * Example: with options {4}, out(4, "x") prints outputPrefixes[4] followed by "x", while
     * out(5, "x") prints nothing. A negative category makes BitSet.get throw; the exception is
     * printed after keywords[1] and every category is disabled.
     */
    public void out(int category, String message) {
        if(category == OPTS_ALL || category == OPTS_OFF) {
            return;
        }

        try {
            if(this.on(category)) {
                System.out.println(outputPrefixes[category] + message);
                System.out.flush();
            }
        } catch (Exception exception) {
            System.out.println(keywords[1] + exception.toString());
            this.options = new BitSet(categoryCount);
        }

    }

    /**
     * Prints a hex dump of data after the category prefix, or keywords[25] when data is null. Any
     * Throwable silently empties options, with no message, unlike the String overload.
     */
    public void out(int category, byte[] data) {
        if(category == OPTS_ALL || category == OPTS_OFF) {
            return;
        }

        try {
            if(!this.on(category)) {
                return;
            }

            if(data != null) {
                System.out.println(outputPrefixes[category] + this.hexEncoder.encodeBuffer(data));
                System.out.flush();
            } else {
                System.out.println(outputPrefixes[category] + keywords[25]);
                System.out.flush();
            }
        } catch (Throwable throwable) {
            this.options = new BitSet(categoryCount);
        }

    }

    /**
     * The tag is not used; output is identical to out(category, data).
     */
    void outTagged(int category, byte[] data, String tag) {
        this.out(category, data);
    }

    /**
     * True if OPTS_ALL or any of the nine output categories 3 to 11 is set. The OPTS_OFF bit, bit
     * 0 and indices above 11 do not count.
     */
    public boolean on() {
        return this.options.get(OPTS_ALL) || this.options.get(OPTS_CAT_APPLICATION) || this.options.get(OPTS_CAT_CONTEXT) || this.options.get(OPTS_CAT_CREDENTIAL) || this.options.get(OPTS_CAT_MARSHAL) || this.options.get(OPTS_CAT_MIC) || this.options.get(OPTS_CAT_PROVIDER) || this.options.get(OPTS_CAT_WRAP) || this.options.get(OPTS_CAT_UNMARSHAL) || this.options.get(OPTS_CAT_QOP);
    }

    /**
     * OPTS_ALL overrides the per-category bit, so after set(OPTS_ALL) every category is on. A
     * negative category throws IndexOutOfBoundsException from BitSet.get.
     */
    public boolean on(int category) {
        return this.options.get(category) || this.options.get(OPTS_ALL);
    }

    /**
     * set(OPTS_OFF) replaces the BitSet, dropping every bit and detaching from any caller-supplied
     * set. Any other value, including OPTS_ALL, just sets that bit.
     */
    public void set(int category) {
        if(category == OPTS_OFF) {
            this.options = new BitSet(categoryCount);
        } else {
            this.options.set(category);
        }

    }

    /**
     * unset(OPTS_OFF) does nothing, and unset(OPTS_ALL) clears every category, not just bit 1.
     * Clearing a single category while OPTS_ALL is set leaves that category still printing.
     */
    public void unset(int category) {
        if(category == OPTS_OFF) {
            ;
        } else if(category == OPTS_ALL) {
            this.options = new BitSet(categoryCount);
        } else {
            this.options.clear(category);
        }
    }

    @Override
    public String toString() {
        // The class name is followed by text in one of three forms. With OPTS_ALL set, it is the
        // string PropertyResource returns for key keywords[34]; with nothing on, the string for
        // key keywords[33]. Otherwise one label per enabled category is appended in constant
        // order, so options {3, 9} gives the name plus keywords[14] plus keywords[27].
        String text = this.getClass().getName() + "";
        String result;
        if(this.options.get(OPTS_ALL)) {
            result = text + PropertyResource.getGeneralInstance().getString(keywords[34]) + "";
        } else if(!this.on()) {
            result = text + PropertyResource.getGeneralInstance().getString(keywords[33]) + "";
        } else {
            if(this.options.get(OPTS_CAT_APPLICATION)) {
                text = text + keywords[14];
            }

            if(this.options.get(OPTS_CAT_CONTEXT)) {
                text = text + keywords[32];
            }

            if(this.options.get(OPTS_CAT_CREDENTIAL)) {
                text = text + keywords[31];
            }

            if(this.options.get(OPTS_CAT_MARSHAL)) {
                text = text + keywords[30];
            }

            if(this.options.get(OPTS_CAT_MIC)) {
                text = text + keywords[29];
            }

            if(this.options.get(OPTS_CAT_PROVIDER)) {
                text = text + keywords[28];
            }

            if(this.options.get(OPTS_CAT_WRAP)) {
                text = text + keywords[27];
            }

            if(this.options.get(OPTS_CAT_UNMARSHAL)) {
                text = text + keywords[26];
            }

            if(this.options.get(OPTS_CAT_QOP)) {
                text = text + keywords[35];
            }

            result = text + "";
        }

        return result;
    }

    /**
     * A null property enables only application tracing. Otherwise each token is matched
     * case-insensitively and the matches accumulate bits, so several categories can be enabled
     * together; unrecognised tokens are skipped.
     */
    private void loadOptionsFromProperty() {
        if(debugProperty == null) {
            this.options.set(OPTS_CAT_APPLICATION);
        } else {
            // Every character of keywords[13] acts as a delimiter, and runs of delimiters produce
            // no empty tokens.
            StringTokenizer tokenizer = new StringTokenizer(debugProperty, keywords[13]);

            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token.equalsIgnoreCase(keywords[19])) {
                    // Returning here skips the empty-set fallback below, so an off token leaves
                    // tracing fully disabled and ignores any later tokens.
                    this.options = new BitSet(categoryCount);
                    return;
                }

                if(token.equalsIgnoreCase(keywords[24])) {
                    // Bits set by earlier tokens remain, and later tokens are not read.
                    this.options.set(OPTS_ALL);
                    return;
                }

                // Application tracing matches two spellings, and keywords[14] is also the label
                // toString prints for it.
                if(!token.equalsIgnoreCase(keywords[6]) && !token.equalsIgnoreCase(keywords[14])) {
                    if(token.equalsIgnoreCase(keywords[10]) || token.equalsIgnoreCase(keywords[16])) {
                        this.options.set(OPTS_CAT_CONTEXT);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[21])) {
                        this.options.set(OPTS_CAT_WRAP);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[3])) {
                        this.options.set(OPTS_CAT_MIC);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[8]) || token.equalsIgnoreCase(keywords[12])) {
                        this.options.set(OPTS_CAT_MARSHAL);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[18]) || token.equalsIgnoreCase(keywords[23])) {
                        this.options.set(OPTS_CAT_UNMARSHAL);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[5]) || token.equalsIgnoreCase(keywords[9]) || token.equalsIgnoreCase(keywords[15]) || token.equalsIgnoreCase(keywords[20])) {
                        this.options.set(OPTS_CAT_PROVIDER);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[2]) || token.equalsIgnoreCase(keywords[7]) || token.equalsIgnoreCase(keywords[11]) || token.equalsIgnoreCase(keywords[17])) {
                        this.options.set(OPTS_CAT_CREDENTIAL);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[22])) {
                        this.options.set(OPTS_CAT_QOP);
                        continue;
                    }

                    // This token prints exitMessage and ends the process with status 1.
                    if(token.equalsIgnoreCase(keywords[4])) {
                        System.out.println(exitMessage);
                        System.out.flush();
                        System.exit(1);
                    }
                } else {
                    this.options.set(OPTS_CAT_APPLICATION);
                }
            }

            // No recognised category: fall back to application tracing
            if(this.options.isEmpty()) {
                // Example: a property made only of delimiter characters yields no tokens, so the
                // result is application tracing alone.
                this.options.set(OPTS_CAT_APPLICATION);
            }
        }

    }

    // Masks the first character of single-character strings only; other ones pass through
    private static char[] xorStringToChars(String source) {
        // The loop body runs at most once, because reaching the loop test requires a length of 1,
        // which fails the length == 0 test. toCharArray gives a new array, so source is unchanged.
        int key = 102;
        char[] chars = source.toCharArray();

        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);

        chars[0] = (char)(chars[0] ^ key);
        return chars;
    }

    /**
     * Each character is XORed with a key that cycles with period 5 through 40, 29, 50, 90 and 102;
     * for example, index 7 gives 7 % 5 = 2 and key 50. The array is changed in place, and the
     * result is interned.
     */
    private static String xorCharsToString(char[] chars) {
        int length = chars.length;
        int index = 0;

        while(length > index) {
            int value = chars[index];
            int key;
            switch(index % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 102;
            }

            value = value ^ key;
            chars[index] = (char)value;
            ++index;
        }

        return (new String(chars)).intern();
    }

    // Masks the first character of single-character strings only; other ones pass through
    private static char[] xorStringToCharsAlt(String source) {
        // Same shape as xorStringToChars, but the key is 105.
        int key = 105;
        char[] chars = source.toCharArray();

        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);

        chars[0] = (char)(chars[0] ^ key);
        return chars;
    }

    /**
     * Keys cycle through 111, 66, 18, 65 and 105; index 4 uses the default key 105. As with the
     * other transform, the array is changed in place, and applying the same keys again restores
     * the characters, because XOR undoes itself.
     */
    private static String xorCharsToStringAlt(char[] chars) {
        int length = chars.length;
        int index = 0;

        while(length > index) {
            int value = chars[index];
            int key;
            switch(index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 105;
            }

            value = value ^ key;
            chars[index] = (char)value;
            ++index;
        }

        return (new String(chars)).intern();
    }

    static {
        // The 12 prefixes line up with category indices 0 to 11. keywords is already built at this
        // point, because its field initializer precedes this block.
        String[] prefixes = new String[]{xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))};
        outputPrefixes = prefixes;

        try {
            // Any exception from the privileged action, including a failed cast of its result, is
            // reported on standard error, and debugProperty is set to null. New instances then
            // default to application tracing.
            debugProperty = (String)AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception exception) {
            String prefix = xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))));
            System.err.println(prefix + exception.toString());
            debugProperty = null;
        }

        // Only printed when the property contains the keywords[4] token, just before System.exit.
        exitMessage = xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))));
    }
}
