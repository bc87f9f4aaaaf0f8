/*
 * Hands out increasing request codes from one atomic counter shared by all threads; the first is
 * 1001.
 */
package com.fenvarix.afassi3;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
