/*
 * A single process-wide atomic counter gives codes starting at 1001, distinct even when threads
 * call at once.
 */
package com.tordenor.hoteltransylvania33song;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a different request code on every call, so PendingIntents that differ only in their
 * extras are not merged by the system.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
