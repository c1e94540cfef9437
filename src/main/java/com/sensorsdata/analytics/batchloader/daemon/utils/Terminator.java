/*
 * Holds process-wide shutdown state in static fields. These are a "began" flag that waiting loops
 * poll so they can stop, a "done" flag the shutdown hook waits on, and a list of reasons. The JVM
 * shutdown hook registered by addShutdownHook starts the shutdown phase. It then holds the hook
 * thread, checking once a second, until other code calls markShutdownPhaseDone.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.common.utils.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class Terminator {
    private static final Logger logger = LoggerFactory.getLogger(Terminator.class);
    /**
     * Starts as true; the shutdown hook sets it to false once JVM shutdown is under way.
     */
    private static boolean exitOnError = true;

    public static boolean isExitOnError() {
        return exitOnError;
    }

    public static AtomicBoolean shutdownPhaseBegan = new AtomicBoolean(false);
    public static AtomicBoolean shutdownPhaseDone = new AtomicBoolean(false);
    private static ArrayList<String>  shutdownReasonList = new ArrayList<String>();

    public static List<String> getShutdownReasonList() {
        return Collections.unmodifiableList(shutdownReasonList);
    }

    public static boolean isShutdownBegan() {
        return shutdownPhaseBegan.get();
    }

    /**
     * Each call appends its reason, even when shutdown has already begun, so the list can hold
     * several entries.
     */
    public static void beginShutdownPhase(String reason) {
        logger.info("beginShutdownPhase called. reason=[{}]", reason);
        shutdownPhaseBegan.set(true);
        shutdownReasonList.add(reason);
    }

    public static void addShutdownReason(String reason) {
        shutdownReasonList.add(reason);
    }

    public static void beginShutdownPhase(String reason, Exception e) {
        String exceptionStacks = ExceptionUtils.getStackTrace(e);
        logger.info("beginShutdownPhase called. reason=[{}], exception_stack=[\n{}]", reason, exceptionStacks);
        // The stored reason embeds the full stack trace, so getReasonDescription includes it.
        reason = String.format("reason:[%s],exception_stack=[\n%s]", reason, exceptionStacks);
        shutdownPhaseBegan.set(true);
        shutdownReasonList.add(reason);
    }

    public static void markShutdownPhaseDone() {
        shutdownPhaseDone.set(true);
    }

    public static String getReasonDescription() {
        // For example, the reasons "a" and "b" give "[a,\nb]".
        return String.format("[%s]", Joiner.on(",\n").join(shutdownReasonList));
    }

    public static void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Terminator.exitOnError = false;
                beginShutdownPhase("shutdown hook called.");
                logger.info("Terminator begin shutting down, now wait.");
                // If nothing ever marks the phase done, this loop never ends and the hook thread
                // does not finish.
                while(!Terminator.shutdownPhaseDone.get()) {
                    Timer.sleepSec(1);
                }
                logger.info("Terminator really shutdown now. reason={}", getReasonDescription());
            }
        });
        logger.info("Terminator shutdown hook added.");
    }

}
