/*
 * Keeps a process-wide LongJobRunner, created by init and returned by getInstance, which is null
 * before init. Its run method polls the shutdown flag every five seconds and, once shutdown
 * begins, calls the inherited shutdown, logging before and after.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.utils.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongJobRunner extends ThreadPoolInside implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(LongJobRunner.class);

    private static LongJobRunner instance = null;

    public static void init() {
        instance = new LongJobRunner();
    }

    public static LongJobRunner getInstance() {
        return instance;
    }

    @Override
    public void run() {
        while (!Terminator.isShutdownBegan()) {
            Timer.sleepSec(5);
        }

        logger.info("long job runner begin wait pool shutdown");
        this.shutdown();
        logger.info("long job runner finish wait pool shutdown");
    }

}
