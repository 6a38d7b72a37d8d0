/*
 * Hands out increasing notification IDs from one atomic counter shared across all threads in the
 * process.
 */
package net.norrelia.app.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {

    /**
     * The counter starts at 101, and getID increments before returning, so the first ID is 102.
     */
    private final static AtomicInteger counter = new AtomicInteger(101);

    public static int getID() {
        return counter.incrementAndGet();
    }
}
