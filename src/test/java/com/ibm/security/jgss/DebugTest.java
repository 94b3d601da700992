/*
 * Checks that Debug prints a category only while that category is set, either singly or through
 * OPTS_ALL, and prints nothing after OPTS_OFF; output is captured by swapping System.out.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    static String captureOut(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return buffer.toString();
    }

    @Test
    void categorySetInCodeIsTracedUntilUnset() {
        Debug debug = new Debug();
        assertEquals("", captureOut(() -> debug.out(Debug.OPTS_CAT_MIC, "hidden")));

        debug.set(Debug.OPTS_CAT_MIC);
        String out = captureOut(() -> {
            debug.out(Debug.OPTS_CAT_MIC, "traced");
            debug.out(Debug.OPTS_CAT_MIC, new byte[] {0x41, 0x42, 0x7F});
        });
        assertTrue(out.startsWith("traced"), out);
        // The byte dump is expected to show hex 41 42 7F plus a text column where 0x41 and 0x42
        // read as A and B and unprintable 0x7F as a dot.
        assertTrue(out.contains("41 42 7F") && out.contains("AB."), out);

        debug.unset(Debug.OPTS_CAT_MIC);
        assertEquals("", captureOut(() -> debug.out(Debug.OPTS_CAT_MIC, "hidden")));

        debug.set(Debug.OPTS_ALL);
        assertTrue(captureOut(() -> debug.out(Debug.OPTS_CAT_WRAP, "all")).startsWith("all"));
        debug.set(Debug.OPTS_OFF);
        assertEquals("", captureOut(() -> debug.out(Debug.OPTS_CAT_WRAP, "hidden")));
    }
}
