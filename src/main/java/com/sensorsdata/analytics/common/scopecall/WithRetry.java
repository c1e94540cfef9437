/*
 * Retry wrapper around a Block: the instance form optionally registers the call with
 * QueryBlockingDetector and then delegates to the static loop, which runs the block, logs each
 * failure and sleeps before the next attempt. The tracking id is released in a finally block, so a
 * call that ends in an exception does not stay listed.
 */
package com.sensorsdata.analytics.common.scopecall;

import com.sensorsdata.analytics.common.client.impala.QueryBlockingDetector;
import com.sensorsdata.analytics.common.utils.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a block up to maxTries times, sleeping intervalMs between attempts (not after the last).
 * Any exception starts another attempt; the last one is rethrown. Blocks must be safe to repeat.
 */
public class WithRetry {
    private static final Logger logger = LoggerFactory.getLogger(WithRetry.class);

    @FunctionalInterface
    public interface Block {
        void run() throws Exception;
    }

    private final int maxTries;
    private final long intervalMs;
    /**
     * Calls expected to run long are not registered with QueryBlockingDetector, so they raise no
     * slow-query alarm.
     */
    private final boolean slowQuery;
    /**
     * Registers each call with QueryBlockingDetector while it runs (shown by /debug/allsql and
     * /debug/blockingsql).
     */
    private final boolean trackQuery;

    public WithRetry(int maxTries, long intervalMs, boolean slowQuery, boolean trackQuery) {
        this.maxTries = maxTries;
        this.intervalMs = intervalMs;
        this.slowQuery = slowQuery;
        this.trackQuery = trackQuery;
    }

    public void call(String label, Block block) throws Exception {
        // Tracking is skipped when it is disabled or when the call is marked slow; both paths run
        // the same retry loop.
        if (!trackQuery || slowQuery) {
            call(maxTries, intervalMs, label, block);
            return;
        }
        // Registration happens once around all attempts, not per attempt, so the listed time
        // covers every retry and sleep.
        long id = QueryBlockingDetector.trackQuery(label).getLeft();
        try {
            call(maxTries, intervalMs, label, block);
        } finally {
            QueryBlockingDetector.finishQuery(id);
        }
    }

    public static void call(int maxTries, long intervalMs, String label, Block block) throws Exception {
        // Worked example: maxTries=3 runs the block at most three times with two sleeps between;
        // maxTries of 0 or 1 gives exactly one run, since the first failure already meets tryTime
        // >= maxTries.
        int tryTime = 0;
        while (true) {
            tryTime++;
            try {
                block.run();
                return;
            } catch (Exception e) {
                if (tryTime >= maxTries) {
                    logger.warn("{} failed, tryTime={}, no more retry", label, tryTime, e);
                    throw e;
                }
                logger.warn("{} failed, tryTime={}, retry in {} ms", label, tryTime, intervalMs, e);
            }
            // Reached only after a failure that will be retried, because success returns and the
            // final failure throws.
            Timer.sleepMillisecond(intervalMs);
        }
    }
}
