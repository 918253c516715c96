package com.zalrefen.songs.ikhits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so no two of them share one.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        // Atomic, so concurrent callers never get the same code. The first code handed out is
        // 1001.
        return lastCode.incrementAndGet();
    }
}
