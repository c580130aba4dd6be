/*
 * Process-wide counter held in a static field, so values start at 1 in each process.
 */
package com.norteto.ceramah.ustad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents: every call returns a new value, from any thread.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
