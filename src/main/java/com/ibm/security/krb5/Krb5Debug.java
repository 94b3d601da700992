/*
 * Provides category-gated debug output: a static bit set of enabled categories decides whether
 * each out or exception call on an instance prints anything. That bit set is filled once, at class
 * load, from a configuration value. Class initialization first fills the messages table, then
 * levelPrefixes, then reads the configuration through a privileged action, parses it into
 * enabledFlags and builds the description that toString returns. Instances hold only a prefix and
 * a hex encoder, and all enable state is static and shared, so set or unset on any instance
 * changes output for every instance. An exception while writing output clears every flag and
 * silences later output.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Krb5Debug is a debugging class.
 */
public class Krb5Debug {

    /**
     * When this bit is set, on(level) is true for every level, but the out methods refuse it as a
     * level to print at.
     */
    public static final int ALL = 1;

    /**
     * Acts as a command to set and unset rather than a category; parseConfig sets this bit only
     * when there is no configuration value, and on() never reads it.
     */
    public static final int OFF = 2;

    public static final int CCACHE = 3;

    public static final int AS = 4;

    public static final int CONFIG = 5;

    public static final int EXCEPTION = 6;

    public static final int CRYPTO = 7;

    public static final int KTAB = 8;

    public static final int KDC = 9;

    public static final int RCACHE = 10;

    public static final int TGS = 11;

    public static final int TOOL = 12;

    public static final int UTIL = 13;

    /**
     * Upper bound used by isValidLevel, so it must equal the highest category constant.
     */
    public static final int LAST = 13;

    /**
     * One more than LAST, so every value from 0 through LAST can index levelPrefixes.
     */
    private static final int FLAG_COUNT = 14;
    
    // Initialize enabled flags;
    private static BitSet enabledFlags = new BitSet(FLAG_COUNT);

    /**
     * Raw configuration text, or null when none was found or setup failed.
     */
    private static String configValue;

    /**
     * Printed by parseConfig just before it exits the process on one of the exit tokens.
     */
    private static String propertyKey;

    /**
     * Rebuilt by updateDescription after every change to enabledFlags.
     */
    private static String description;

    /**
     * Indexed by level; each printed line starts with the entry for its level.
     */
    private static final String[] levelPrefixes;

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Never null after construction, because both constructors store an empty string in place of
     * null.
     */
    private String prefix;

    /**
     * All 38 slots are filled by the first static block, and parseConfig, updateDescription and
     * the error paths read them by fixed index.
     */
    private static String[] messages = new String[38];
    
    static {
        // Each entry passes its literal through four steps, innermost first: decodeCharsB,
        // decodeStringB, decodeCharsA, then decodeStringA. This block must run before the next
        // one, because parseConfig and updateDescription read these entries.
        messages[30] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[31] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[32] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[33] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[34] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[35] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[36] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[20] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[21] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[22] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[23] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[0] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[1] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[24] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[2] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[3] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[4] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[25] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[26] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[5] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[6] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[7] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[27] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[28] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[8] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[29] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[37] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[15] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[9] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[10] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[11] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[12] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[13] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[14] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[19] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[16] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[17] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        messages[18] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

    }

    static {
        // Slot 0 is filled too, although no level constant is 0.
        levelPrefixes = new String[FLAG_COUNT];

        levelPrefixes[0] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));
        
        levelPrefixes[ALL] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[OFF] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[CCACHE] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[AS] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[CONFIG] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[EXCEPTION] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[CRYPTO] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[KTAB] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[KDC] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[RCACHE] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[TGS] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[TOOL] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        levelPrefixes[UTIL] = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        // The key goes through the same four-step chain as the table entries.
        String key = decodeStringA(decodeCharsA(decodeStringB(decodeCharsB(""))));

        try {
            // propertyKey is assigned before the privileged action runs.
            propertyKey = key;

            // A result that is not a String throws ClassCastException, which the catch below
            // handles.
            configValue = (String) AccessController
                    .doPrivileged(new DebugPropertyAction());

            parseConfig();

            // Must follow parseConfig, because the description reflects the flags it set.
            updateDescription();

        } catch (Exception exc) {
            // On any setup failure the message goes to System.err, and KDC is added to whatever
            // bits parseConfig had set before the failure.
            System.err.println(decodeStringA(decodeCharsA(decodeStringB(
                    decodeCharsB(""))))
                    + exc.toString());

            enabledFlags.set(KDC);

            configValue = null;
        }
    }

    /**
     * Default constructor for a Debug instance.
     */
    public Krb5Debug() {
        this(null);
    }

    /**
     * Constructor for a Debug instance that uses the specified prefix.
     */
    public Krb5Debug(String prefixString) {
        if (prefixString != null) {
            prefix = prefixString;
        } else {
            prefix = "";
        }
    }

    /**
     * Prints levelPrefixes[level], then the instance prefix, then the message, as one line.
     * Example: with only CRYPTO enabled, out(CRYPTO, m) prints and out(KDC, m) does nothing.
     */
    public void out(int level, String message) {
        // ALL and OFF are control flags, not output categories.
        if (level == ALL || level == OFF)
            return;

        try {
            if (on(level)) {
                String outMessageString;

                if (prefix != null) {
                    outMessageString = levelPrefixes[level] + prefix + message;
                } else {
                    outMessageString = levelPrefixes[level] + message;
                }

                System.out.println(outMessageString);
                System.out.flush();
            }
        } catch (Exception exc) {
            // A level above 13 passes on(level) only when ALL is set, and it then fails on
            // levelPrefixes. A negative level fails inside BitSet.get. Either failure lands here
            // and disables every category.
            System.out.println(messages[1] + exc.toString());

            enabledFlags = new BitSet(FLAG_COUNT);

            updateDescription();

        }

    }

    /**
     * Like the String overload, except that the bytes are rendered as a hex dump and failures are
     * silent.
     */
    public void out(int level, byte[] bytes) {
        if (level == ALL || level == OFF)
            return;

        try {
            if (on(level)) {

                String outMessageString;

                // A null array prints messages[2] in place of a dump.
                if (bytes == null) {
                    if (prefix != null) {
                        outMessageString = levelPrefixes[level] + prefix
                                + messages[2];
                    } else {
                        outMessageString = levelPrefixes[level] + messages[2];
                    }
                } else {

                    // The dump may span several lines, and only its first line follows the level
                    // prefix and the instance prefix.
                    String hexedString = hexEncoder.encodeBuffer(bytes);

                    if (prefix != null) {
                        outMessageString = levelPrefixes[level] + prefix
                                + hexedString;
                    } else {
                        outMessageString = levelPrefixes[level] + hexedString;
                    }

                }

                System.out.println(outMessageString);
                System.out.flush();
            }
        } catch (Throwable t) {

            // Catches Throwable, not just Exception, and prints nothing before clearing the flags.
            enabledFlags = new BitSet(FLAG_COUNT);

            updateDescription();
        }

    }

    /**
     * Output and gating are exactly those of out(level, bytes).
     */
    void outBytesLabeled(int level, byte[] bytes, String label) {
        out(level, bytes);
    }

    /**
     * True when ALL or any category bit is set. Bit 0 and OFF are ignored, so the OFF bit that
     * parseConfig sets for a missing configuration still leaves this false.
     */
    public static boolean on() {
        return enabledFlags.get(ALL) || enabledFlags.get(KDC)
                || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG)
                || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO)
                || enabledFlags.get(AS) || enabledFlags.get(TGS)
                || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE)
                || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
    }

    public static boolean on(int level) {
        // A negative level throws IndexOutOfBoundsException. A level above 13 gives false unless
        // ALL is set.
        return enabledFlags.get(level) || enabledFlags.get(ALL);
    }

    /**
     * set(OFF) replaces the bit set with an empty one, and set(ALL) turns on every level through
     * on(level). Values outside 1..13 are ignored, but the description is still refreshed.
     */
    public synchronized void set(int flag) {
        if (flag == OFF) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidLevel(flag)) {
            enabledFlags.set(flag);
        }
        updateDescription();
    }

    private boolean isValidLevel(int flag) {
        return (flag >= ALL && flag <= LAST);
    }

    /**
     * unset(ALL) clears every bit, not just ALL. Clearing a single category has no visible effect
     * while ALL is still set. unset(OFF) does nothing.
     */
    public void unset(int flag) {
        if (flag == OFF)
            return;

        if (flag == ALL) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidLevel(flag)) {
            enabledFlags.clear(flag);
        }
        updateDescription();
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Produces one of three shapes: messages[15] plus messages[14] when ALL is set, messages[15]
     * plus messages[13] when nothing is on, or messages[15] followed by one entry per enabled
     * category in a fixed order.
     */
    private static synchronized void updateDescription() {
        String rhsString = messages[15];

        if (enabledFlags.get(ALL)) {
            description = rhsString + messages[14];
        } else {
            if (!on()) {
                description = rhsString + messages[13];
            } else {
                StringBuffer buffer = new StringBuffer(rhsString);

                if (enabledFlags.get(KDC)) {
                    buffer.append(messages[12]);
                }
                if (enabledFlags.get(CONFIG)) {
                    buffer.append(messages[11]);
                }
                if (enabledFlags.get(EXCEPTION)) {
                    buffer.append(messages[10]);
                }
                if (enabledFlags.get(CCACHE)) {
                    buffer.append(messages[9]);
                }

                if (enabledFlags.get(AS)) {
                    buffer.append(messages[8]);
                }

                if (enabledFlags.get(TGS)) {
                    buffer.append(messages[7]);
                }

                if (enabledFlags.get(CRYPTO)) {
                    buffer.append(messages[6]);
                }

                if (enabledFlags.get(KTAB)) {
                    buffer.append(messages[5]);
                }

                if (enabledFlags.get(RCACHE)) {
                    buffer.append(messages[4]);
                }

                if (enabledFlags.get(UTIL)) {
                    buffer.append(messages[3]);
                }

                if (enabledFlags.get(TOOL)) {
                    buffer.append(messages[16]);
                }

                // When the buffer ends in a space, that space becomes ']'. For example, a buffer
                // ending "x " ends "x]".
                int lastIndex = buffer.length() - 1;

                if (lastIndex >= 0 && buffer.charAt(lastIndex) == ' ') {
                    buffer.setCharAt(lastIndex, ']');
                } else {
                    buffer.append("");
                }

                description = buffer.toString();

            }
        }
    }

    /**
     * EXCEPTION-level calls print even when no flag is enabled. Only exc.toString() is printed,
     * with no level prefix or instance prefix.
     */
    public void out(int level, Exception exc) {
        if (exc == null)
            return;

        try {
            if ((level == EXCEPTION) || on(level)) {
                System.out.println(exc.toString());
                System.out.flush();
            } else {
                return;
            }
        } catch (Exception exception) {
            System.out.println(messages[0] + exception.toString());

            enabledFlags = new BitSet(FLAG_COUNT);

            updateDescription();
        }
    }

    /**
     * Uses the same gate as out(level, Exception), but prints the level prefix and instance prefix
     * as a heading before the stack trace.
     */
    public void exception(int level, Exception exc) {
        if (exc == null)
            return;

        try {
            if ((level == EXCEPTION) || on(level)) {
                String headingString;

                if (prefix != null) {
                    headingString = levelPrefixes[level] + prefix;
                } else {
                    headingString = levelPrefixes[level];
                }

                System.out.println(headingString);
                // printStackTrace writes to System.err, so the heading and the trace go to
                // different streams. Only System.out is flushed.
                exc.printStackTrace();
                System.out.flush();
            } else {
                return;
            }
        } catch (Exception exception) {
            System.out.println(messages[37] + exception.toString());

            enabledFlags = new BitSet(FLAG_COUNT);

            updateDescription();

        }
    }

    /**
     * Turns configValue into flags, one token at a time, matching tokens case-insensitively
     * against table entries. Unknown tokens are ignored.
     */
    private static void parseConfig() {
        if (configValue == null) {
            enabledFlags.set(OFF);
        } else {
            // Each character of messages[31] acts as a separator.
            StringTokenizer st = new StringTokenizer(configValue, messages[31]);

            String token = null;

            while (st.hasMoreTokens()) {

                token = st.nextToken();

                // Returns at once, skipping the KDC default below, so the flags stay empty and
                // on() is false.
                if (token.equalsIgnoreCase(messages[29])) {
                    enabledFlags = new BitSet(FLAG_COUNT);
                    return;
                } else if (token.equalsIgnoreCase(messages[27])) {
                    // After ALL is set, the remaining tokens are not examined.
                    enabledFlags.set(ALL);
                    break;
                } else if (token.equalsIgnoreCase(messages[25])) {
                    enabledFlags.set(KDC);
                } else if (token.equalsIgnoreCase(messages[23])) {
                    enabledFlags.set(CCACHE);
                } else if (token.equalsIgnoreCase(messages[21])) {
                    enabledFlags.set(AS);
                } else if (token.equalsIgnoreCase(messages[20])) {
                    enabledFlags.set(TGS);
                } else if (token.equalsIgnoreCase(messages[18])) {
                    enabledFlags.set(CRYPTO);
                } else if (token.equalsIgnoreCase(messages[17])
                        || token.equalsIgnoreCase(messages[36])) {
                    enabledFlags.set(CONFIG);
                } else if (token.equalsIgnoreCase(messages[35])) {
                    enabledFlags.set(KTAB);
                } else if (token.equalsIgnoreCase(messages[34])
                        || token.equalsIgnoreCase(messages[33])) {
                    enabledFlags.set(EXCEPTION);
                } else if (token.equalsIgnoreCase(messages[32])) {
                    enabledFlags.set(RCACHE);
                } else if (token.equalsIgnoreCase(messages[30])) {
                    enabledFlags.set(UTIL);
                } else if (token.equalsIgnoreCase(messages[28])
                        || token.equalsIgnoreCase(messages[26])) {
                    enabledFlags.set(TOOL);
                } else if (token.equalsIgnoreCase(messages[24])
                        || token.equalsIgnoreCase(messages[22])
                        || token.equalsIgnoreCase("")
                        || token.equalsIgnoreCase(messages[19])) {
                    // Terminates the whole JVM from class initialization after printing
                    // propertyKey.
                    System.out.println(propertyKey);
                    System.out.flush();
                    System.exit(0);
                }
            }

            // Any value that enabled nothing, for example one made only of unknown tokens, falls
            // back to KDC alone.
            if (enabledFlags.isEmpty()) {
                enabledFlags.set(KDC);
            }
        }
    }

    /**
     * A length other than 1 returns at the first check, so the loop never repeats. A one-character
     * array falls through to the XOR with 0x65.
     */
    private static char[] decodeCharsA(String str) {
        char[] buffer = str.toCharArray();

        // Only a single-character string is masked here; others pass through.
        int size;

        do {
            size = buffer.length;
            if (size != 1) {
                return buffer;
            }
        } while (size == 0);

        buffer[0] = (char) (buffer[0] ^ 0x65);
        return buffer;
    }

    /**
     * The key is chosen by index modulo 5. For example, index 7 gives 7 % 5 = 2 and uses 58. The
     * result is interned, so equal table entries share one String instance.
     */
    private static String decodeStringA(char[] buffer) {
        // XOR every character with a five-character rotating key.
        int index = 0;

        while (index < buffer.length) {
            char keyChar;

            switch (index % 5) {
                case 0:
                    keyChar = 100;
                    break;
                case 1:
                    keyChar = 11;
                    break;
                case 2:
                    keyChar = 58;
                    break;
                case 3:
                    keyChar = 38;
                    break;
                default:
                    keyChar = 101;
                    break;
            }

            buffer[index] = (char) (buffer[index] ^ keyChar);
            index++;

        }

        return new String(buffer).intern();
    }

    /**
     * Same shape as decodeCharsA, but a one-character array is XORed with 0x30 instead.
     */
    private static char[] decodeCharsB(String str) {
        char[] buffer = str.toCharArray();

        // Only a single-character string is masked here; others pass through.
        int size;

        do {
            size = buffer.length;
            if (size != 1) {
                return buffer;
            }
        } while (size == 0);

        buffer[0] = (char) (buffer[0] ^ 0x30);
        return buffer;
    }

    /**
     * Same rotating XOR as decodeStringA with a different key cycle. For example, index 3 uses 93,
     * and index 5 wraps back to 73.
     */
    private static String decodeStringB(char[] buffer) {
        // XOR every character with a five-character rotating key.
        int index = 0;

        while (index < buffer.length) {
            char keyChar;

            switch (index % 5) {
                case 0:
                    keyChar = 73;
                    break;
                case 1:
                    keyChar = 59;
                    break;
                case 2:
                    keyChar = 73;
                    break;
                case 3:
                    keyChar = 93;
                    break;
                default:
                    keyChar = 48;
                    break;
            }

            buffer[index] = (char) (buffer[index] ^ keyChar);
            index++;

        }

        return new String(buffer).intern();
    }
}
