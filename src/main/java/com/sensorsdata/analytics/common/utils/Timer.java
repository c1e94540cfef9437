/*
 * Keeps a fixed limit and a start stamp that reset moves forward, and isTimeout compares
 * wall-clock milliseconds since that stamp against the limit. The static sleeps swallow the
 * checked interrupt and restore the flag instead.
 */
package com.sensorsdata.analytics.common.utils;

/**
 * Sleep helpers that throw no checked exception, and a simple timeout timer.
 */
public class Timer {

    private final long timeoutMs;
    private long startMs;

    /**
     * The timer starts running on construction; isTimeout is true once the given seconds have
     * passed since construction or the last reset.
     */
    public Timer(int seconds) {
        // Multiplying by 1000L makes the product a long, so large second counts cannot overflow
        // int. Zero seconds makes isTimeout true at once.
        this.timeoutMs = seconds * 1000L;
        reset();
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() - startMs >= timeoutMs;
    }

    public void reset() {
        startMs = System.currentTimeMillis();
    }

    public static void sleepSec(long seconds) {
        sleepMillisecond(seconds * 1000L);
    }

    /**
     * Zero or a negative time returns at once. An interrupt ends the sleep early and the
     * interrupt flag is set again for the caller to see.
     */
    public static void sleepMillisecond(long milliseconds) {
        if (milliseconds <= 0) {
            return;
        }
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
