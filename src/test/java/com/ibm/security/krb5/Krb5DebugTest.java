/*
 * Checks Krb5Debug's gating of trace output by level, capturing System.out and System.err around
 * each call. Plain messages and byte dumps appear only while their level is set and stop after
 * unset, while exceptions at the EXCEPTION level are traced even with tracing off. The level read
 * through the static on is shared state, so each test resets it to OFF afterwards.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    private final Krb5Debug debug = new Krb5Debug("[t] ");

    /**
     * Resets to OFF after each test so a level set here can't leak into other tests through the
     * static state that on reads.
     */
    @AfterEach
    void off() {
        debug.set(Krb5Debug.OFF);
    }

    /**
     * Swaps the chosen standard stream for an autoflushing buffer and restores it in finally, so a
     * failing assertion inside the action can't leave the stream redirected.
     */
    static String capture(boolean err, Runnable action) {
        PrintStream saved = err ? System.err : System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(buffer, true);
        if (err) {
            System.setErr(stream);
        } else {
            System.setOut(stream);
        }
        try {
            action.run();
        } finally {
            if (err) {
                System.setErr(saved);
            } else {
                System.setOut(saved);
            }
        }
        return buffer.toString();
    }

    @Test
    void levelSetInCodeIsTracedUntilUnset() {
        assertEquals("", capture(false, () -> debug.out(Krb5Debug.CRYPTO, "hidden")));

        debug.set(Krb5Debug.CRYPTO);
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        String out = capture(false, () -> {
            debug.out(Krb5Debug.CRYPTO, "traced");
            // A byte array is printed as a hex dump whose lines start with the prefix and the
            // offset, here "0000: 01 02".
            debug.out(Krb5Debug.CRYPTO, new byte[] {0x01, 0x02});
        });
        assertTrue(out.startsWith("[t] traced"), out);
        assertTrue(out.contains("[t] 0000: 01 02"), out);

        debug.unset(Krb5Debug.CRYPTO);
        assertEquals("", capture(false, () -> debug.out(Krb5Debug.CRYPTO, "hidden")));
    }

    @Test
    void exceptionsAreTracedForTheirLevelOrAlways() {
        Exception failure = new IllegalStateException("failure");
        assertEquals("", capture(true, () -> debug.exception(Krb5Debug.KDC, failure)));

        // Nested captures split the output: stdout must get only the prefix and a line separator,
        // while the stack trace goes to stderr.
        String err = capture(true, () -> assertEquals("[t] " + System.lineSeparator(),
                capture(false, () -> debug.exception(Krb5Debug.EXCEPTION, failure))));
        assertTrue(err.startsWith("java.lang.IllegalStateException: failure"), err);

        // With ALL set, a KDC-level exception is traced on stderr, and out given the exception
        // writes its message to stdout.
        debug.set(Krb5Debug.ALL);
        assertTrue(capture(true, () -> debug.exception(Krb5Debug.KDC, failure)).contains("failure"));
        assertTrue(capture(false, () -> debug.out(Krb5Debug.KDC, failure)).contains("failure"));
    }
}
