/*
 * Holds an instant in milliseconds and compares it with the clock or with another time, allowing
 * five minutes of skew.
 */
package com.ibm.security.krb5.internal;

import java.util.Date;

/**
 * A Kerberos time, to the microsecond, compared within the allowed clock skew.
 */
public class KerberosTime {

    private static final long CLOCK_SKEW_MILLIS = 5 * 60 * 1000L;

    private final long millis;
    private int microSeconds;

    public KerberosTime() {
        this(false);
    }

    public KerberosTime(boolean now) {
        // Without 'now', the time is the epoch, 0 ms.
        this.millis = now ? System.currentTimeMillis() : 0L;
    }

    public void setMicroSeconds(int microSeconds) {
        this.microSeconds = microSeconds;
    }

    public Date toDate() {
        return new Date(millis);
    }

    public boolean inClockSkew() {
        // True when the time lies within five minutes of the current clock, either way, with the
        // boundary included. For example, a time 299 s old passes and one 301 s old fails.
        return Math.abs(System.currentTimeMillis() - millis) <= CLOCK_SKEW_MILLIS;
    }

    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        // True only when this time is more than five minutes after the other. Microseconds play no
        // part in the comparison.
        return millis - time.millis > CLOCK_SKEW_MILLIS;
    }
}
