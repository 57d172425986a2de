package com.lanmerix.pop.rock;

/**
 * Hands out request codes for pending intents, a new one on each call.
 */
public final class RequestCodes {

    private static int lastCode;

    private RequestCodes() {
    }

    /**
     * Synchronized so two threads never get the same code; the first code is 1.
     */
    public static synchronized int next() {
        return ++lastCode;
    }
}
