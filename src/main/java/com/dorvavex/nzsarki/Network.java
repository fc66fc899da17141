package com.dorvavex.nzsarki;

/**
 * The app-wide switch for network use, on unless something turns it off.
 */
public final class Network {

    /**
     * Volatile so that a change made on any thread is seen by the next check.
     */
    static volatile boolean allowed = true;

    private Network() {
    }

    public static boolean isAllowed() {
        return allowed;
    }
}
