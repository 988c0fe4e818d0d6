/*
 * Hands out request codes from one counter shared by the process: 1000 first, then 1001 and so on,
 * with AtomicInteger giving concurrent callers distinct values.
 */
package net.mivorio.dev260045.app406724;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
