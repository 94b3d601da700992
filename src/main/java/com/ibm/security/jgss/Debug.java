package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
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
    private final int categoryCount = 12;
    private BitSet options = new BitSet(12);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private static String debugProperty;
    private static String exitMessage;
    private static final String[] outputPrefixes;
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

    public Debug() {
        try {
            this.loadOptionsFromProperty();
        } catch (Exception exception) {
            PrintStream stream = System.out;
            String prefix = keywords[0];
            stream.println(prefix + exception.toString());
            this.options = new BitSet(12);
        }

    }

    public Debug(BitSet initialOptions) {
        try {
            if(initialOptions != null) {
                this.options = initialOptions;
            } else {
                this.loadOptionsFromProperty();
            }
        } catch (Exception exception) {
            PrintStream stream = System.out;
            String prefix = keywords[0];
            stream.println(prefix + exception.toString());
            new BitSet(12);
        }

    }

    public void out(int category, String message) {
        if(category == 1 || category == 2) {
            return;
        }

        try {
            if(this.on(category)) {
                PrintStream stream = System.out;
                String prefix = outputPrefixes[category];
                stream.println(prefix + message);
                System.out.flush();
            }
        } catch (Exception exception) {
            PrintStream stream = System.out;
            String prefix = keywords[1];
            stream.println(prefix + exception.toString());
            this.options = new BitSet(12);
        }

    }

    public void out(int category, byte[] data) {
        if(category == 1 || category == 2) {
            return;
        }

        try {
            if(!this.on(category)) {
                return;
            }

            if(data != null) {
                String dump = this.hexEncoder.encodeBuffer(data);
                PrintStream stream = System.out;
                String prefix = outputPrefixes[category];
                stream.println(prefix + dump);
                System.out.flush();
            } else {
                PrintStream stream = System.out;
                String prefix = outputPrefixes[category];
                String nullText = keywords[25];
                stream.println(prefix + nullText);
                System.out.flush();
            }
        } catch (Throwable throwable) {
            this.options = new BitSet(12);
        }

    }

    void outTagged(int category, byte[] data, String tag) {
        this.out(category, data);
    }

    public boolean on() {
        return this.options.get(1) || this.options.get(3) || this.options.get(4) || this.options.get(5) || this.options.get(6) || this.options.get(7) || this.options.get(8) || this.options.get(9) || this.options.get(10) || this.options.get(11);
    }

    public boolean on(int category) {
        return this.options.get(category) || this.options.get(1);
    }

    public void set(int category) {
        if(category == 2) {
            this.options = new BitSet(12);
        } else {
            this.options.set(category);
        }

    }

    public void unset(int category) {
        if(category == 2) {
            ;
        } else if(category == 1) {
            this.options = new BitSet(12);
        } else {
            this.options.clear(category);
        }
    }

    @Override
    public String toString() {
        String className = this.getClass().getName();
        String text = className + "";
        String result;
        if(this.options.get(1)) {
            PropertyResource resource = PropertyResource.getGeneralInstance();
            String key = keywords[34];
            String value = resource.getString(key);
            result = text + value + "";
        } else if(!this.on()) {
            PropertyResource resource = PropertyResource.getGeneralInstance();
            String key = keywords[33];
            String value = resource.getString(key);
            result = text + value + "";
        } else {
            String categoryName;
            if(this.options.get(3)) {
                categoryName = keywords[14];
                text = text + categoryName;
            }

            if(this.options.get(4)) {
                categoryName = keywords[32];
                text = text + categoryName;
            }

            if(this.options.get(5)) {
                categoryName = keywords[31];
                text = text + categoryName;
            }

            if(this.options.get(6)) {
                categoryName = keywords[30];
                text = text + categoryName;
            }

            if(this.options.get(7)) {
                categoryName = keywords[29];
                text = text + categoryName;
            }

            if(this.options.get(8)) {
                categoryName = keywords[28];
                text = text + categoryName;
            }

            if(this.options.get(9)) {
                categoryName = keywords[27];
                text = text + categoryName;
            }

            if(this.options.get(10)) {
                categoryName = keywords[26];
                text = text + categoryName;
            }

            if(this.options.get(11)) {
                categoryName = keywords[35];
                text = text + categoryName;
            }

            result = text + "";
        }

        return result;
    }

    private void loadOptionsFromProperty() {
        if(debugProperty == null) {
            this.options.set(3);
        } else {
            Object unused = null;
            StringTokenizer tokenizer = new StringTokenizer(debugProperty, keywords[13]);

            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(token.equalsIgnoreCase(keywords[19])) {
                    this.options = new BitSet(12);
                    return;
                }

                if(token.equalsIgnoreCase(keywords[24])) {
                    this.options.set(1);
                    return;
                }

                if(!token.equalsIgnoreCase(keywords[6]) && !token.equalsIgnoreCase(keywords[14])) {
                    if(token.equalsIgnoreCase(keywords[10]) || token.equalsIgnoreCase(keywords[16])) {
                        this.options.set(4);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[21])) {
                        this.options.set(9);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[3])) {
                        this.options.set(7);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[8]) || token.equalsIgnoreCase(keywords[12])) {
                        this.options.set(6);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[18]) || token.equalsIgnoreCase(keywords[23])) {
                        this.options.set(10);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[5]) || token.equalsIgnoreCase(keywords[9]) || token.equalsIgnoreCase(keywords[15]) || token.equalsIgnoreCase(keywords[20])) {
                        this.options.set(8);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[2]) || token.equalsIgnoreCase(keywords[7]) || token.equalsIgnoreCase(keywords[11]) || token.equalsIgnoreCase(keywords[17])) {
                        this.options.set(5);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[22])) {
                        this.options.set(11);
                        continue;
                    }

                    if(token.equalsIgnoreCase(keywords[4])) {
                        System.out.println(exitMessage);
                        System.out.flush();
                        System.exit(1);
                    }
                } else {
                    this.options.set(3);
                }
            }

            // No recognised category: fall back to application tracing
            if(this.options.isEmpty()) {
                this.options.set(3);
            }
        }

    }

    // Masks the first character of single-character strings only; other ones pass through
    private static char[] xorStringToChars(String source) {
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
        String[] prefixes = new String[]{xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt("")))), xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))))};
        outputPrefixes = prefixes;

        try {
            DebugPropertyAction action = new DebugPropertyAction();
            debugProperty = (String)AccessController.doPrivileged(action);
        } catch (Exception exception) {
            String prefix = xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))));
            PrintStream stream = System.err;
            stream.println(prefix + exception.toString());
            debugProperty = null;
        }

        exitMessage = xorCharsToString(xorStringToChars(xorCharsToStringAlt(xorStringToCharsAlt(""))));
    }
}
