/*
 * Runs every accepted project's schedule plan on a shared set of worker loops until shutdown
 * begins. submitSchedulePlan queues at most one plan per project id on a single blocking queue.
 * run starts one PlanRunLoop per pool thread; each loop takes a plan, advances it several steps
 * with next(), then puts it back, so plans rotate among the workers. Every five seconds run also
 * checks the loop futures and starts shutdown if any loop has ended early. getInstance returns
 * null until init is called, and getWorkStatusJsonDescription reports the status of each work in
 * every submitted plan.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.utils.LicenseChecker;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulePlanRunner extends ThreadPoolInside implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SchedulePlanRunner.class);

    /**
     * Project ids that already have a plan queued; it is read and changed only inside the two
     * synchronized methods, so each project is accepted once.
     */
    private Set<Integer> acceptedProjects = new TreeSet<>();
    /**
     * Shared by all PlanRunLoop workers; while a worker advances a plan, that plan is out of the
     * queue, so no other worker can take it at that moment.
     */
    private BlockingQueue<SchedulePlanFinal> globalPlanQueue = new LinkedBlockingQueue<>();
    /**
     * Every submitted plan with its project id, kept for status reports whether or not the plan is
     * in the queue right now.
     */
    private List<ImmutablePair<Integer, SchedulePlanFinal>> allSubmittedPlanList = new ArrayList<>();

    /**
     * Futures of the loops started by run, polled for early completion.
     */
    private List<Future> loopFutureList = new ArrayList<>();

    /**
     * Static and set by init(BatchLoaderConfigInfo); every PlanRunLoop reads it to decide whether
     * to log the idle hint.
     */
    private static boolean verboseLogOn = false;
    private static SchedulePlanRunner instance;

    /**
     * One worker that repeatedly takes a plan from the shared queue, steps it, and returns it,
     * until shutdown begins.
     */
    public static class PlanRunLoop implements Callable {
        private static final Logger logger = LoggerFactory.getLogger(PlanRunLoop.class);
        /**
         * Minimum length of one pass; a shorter pass sleeps for the rest, e.g. a 30 ms pass sleeps
         * 70 ms.
         */
        private static final long MIN_SCHED_LOOP_TIME_MS = 100;
        /**
         * An empty poll logs a hint only after ten minutes without receiving any plan.
         */
        private static final long TIMEOUT_HINT_THRESHOLD_MS = 10 * 60 * 1000;
        /**
         * Longest wait for a plan, which also bounds how long an idle worker takes to notice
         * shutdown.
         */
        private static final long TIMEOUT_POOL_PLAN_MS = 5 * 1000;
        /**
         * Time of the last successful poll, starting at construction so the ten-minute hint counts
         * from creation.
         */
        private long lastGetPlan;
        private BlockingQueue<SchedulePlanFinal> planQueue;

        public PlanRunLoop(BlockingQueue<SchedulePlanFinal> planQueue) {
            this.planQueue = planQueue;
            lastGetPlan = System.currentTimeMillis();
        }

        @Override
        public Integer call() throws Exception {

            // The license gate is called before the loop and again at the start of every pass.
            LicenseChecker.allowOrBlock();

            while (!Terminator.isShutdownBegan()) {

                LicenseChecker.allowOrBlock();

                long begin = System.currentTimeMillis();
                try {
                    SchedulePlanFinal plan = planQueue.poll(TIMEOUT_POOL_PLAN_MS, TimeUnit.MILLISECONDS);
                    if (null == plan) {
                        if (System.currentTimeMillis() - lastGetPlan > TIMEOUT_HINT_THRESHOLD_MS && verboseLogOn) {
                            logger.debug("still get no plan, lastGetPlan={}", DateTimeUtil.
                                    msTimestampToFullDatetimeString(lastGetPlan));
                        }
                    } else {
                        lastGetPlan = System.currentTimeMillis();

                        // Steps per turn scale with the work count, so 3 works give 12 calls to
                        // next(), and a plan with no works still gets 4.
                        int loopsOfWorks = Math.max(1, plan.getWorks().size()) * 4;

                        // Shutdown is checked between steps so that a long turn stops early.
                        for (int i = 0; i < loopsOfWorks && !Terminator.isShutdownBegan(); ++i) {
                            plan.next();
                        }

                        // Returning the plan to the tail gives the other plans a turn; a plan that
                        // is not put back would never run again.
                        planQueue.put(plan);
                    }
                } catch (InterruptedException e) {
                    logger.warn("interrupted in plan run loop.", e);
                }

                // Pads fast passes to at least 100 ms so that an idle or small plan set does not
                // spin.
                long elapsed = System.currentTimeMillis() - begin;
                if (elapsed < MIN_SCHED_LOOP_TIME_MS) {
                    Timer.sleepMillisecond(MIN_SCHED_LOOP_TIME_MS - elapsed);
                }
            }

            logger.info("plan run loop shutdown. isShutdownBegan={}", Terminator.isShutdownBegan());
            return 0;
        }
    }

    @Override
    public void run() {

        // One loop per pool thread keeps all threads busy with plan loops.
        for (int i = 0; i < getThreadPoolSize(); ++i) {
            PlanRunLoop command = new PlanRunLoop(globalPlanQueue);
            loopFutureList.add(submit(command));
        }

        while (!Terminator.isShutdownBegan()) {
            Timer.sleepSec(5);

            // A loop returns only after shutdown has begun, so a finished future seen before
            // shutdown means a worker stopped early or threw.
            Optional<Future> fut = loopFutureList.stream().filter((f) -> f.isDone()).findFirst();
            if (!Terminator.isShutdownBegan() && fut.isPresent()) {
                String errMsg = "";
                try {
                    errMsg = String.format("loader beganShutdown=%b, task has stopped, taskReturn=%s. logic error.",
                            Terminator.isShutdownBegan(), ObjectUtils.identityToString(fut.get()));
                    logger.error(errMsg);
                } catch (Exception e) {
                    errMsg = String.format("loader beganShutdown=%b, task has stopped, taskReturn=%s. logic error.",
                            Terminator.isShutdownBegan(), ObjectUtils.identityToString(fut.get()));
                    logger.error("loader beganShutdown={}, task has stopped because of exception. logic error.",
                            Terminator.isShutdownBegan(), e);
                }

                // Calling get on a finished future logs its value; a future that ended by
                // exception makes get throw, and shutdown starts with that cause.
                loopFutureList.stream().filter((f) -> f.isDone()).forEach((f) -> {
                    try {
                        Object ret = f.get();
                        logger.error("future returned. ret={}", ret);
                    } catch (Exception e) {
                        logger.error("error in future list.", e);
                        Terminator.beginShutdownPhase("error in future list", e);
                    }
                });

                // Shutdown starts in every case here, so the outer loop ends on its next check.
                Terminator.beginShutdownPhase(errMsg);
            }
        }

        logger.info("scheduler plan runner begin wait pool shutdown");
        // ExecutorService.shutdown stops new submissions and lets the running loops finish once
        // they see the shutdown flag.
        shutdown();
        logger.info("scheduler plan runner finish wait pool shutdown");
    }

    public synchronized boolean isProjectAccepted(int projectId) {
        return acceptedProjects.contains(projectId);
    }

    /**
     * The first call for a project id queues the plan and returns true; later calls for the same
     * id return false and change nothing. add does not block because the queue is unbounded.
     */
    public synchronized boolean submitSchedulePlan(int projectId, SchedulePlanFinal plan) {
        if (!acceptedProjects.contains(projectId)) {
            globalPlanQueue.add(plan);
            acceptedProjects.add(projectId);

            allSubmittedPlanList.add(new ImmutablePair<>(projectId, plan));

            return true;
        }

        return false;
    }

    /**
     * Replaces the singleton and leaves verboseLogOn at its current value.
     */
    public static void init() {
        instance = new SchedulePlanRunner();
    }

    public static void init(BatchLoaderConfigInfo batchLoaderConfigInfo) {
        instance = new SchedulePlanRunner();
        verboseLogOn = batchLoaderConfigInfo.getVerboseLogOn();
    }

    public static SchedulePlanRunner getInstance() {
        return instance;
    }

    /**
     * Builds one map per work of every submitted plan, e.g. a plan with 2 works under project 5
     * yields two maps with project_id "5"; TreeMap keeps the keys sorted.
     */
    public List<Map<String, String>> getWorkStatusJsonDescription() {
        List<Map<String, String>> ret = new ArrayList<>();

        for (ImmutablePair<Integer, SchedulePlanFinal> projPlan : allSubmittedPlanList) {
            int projectId = projPlan.getLeft();
            SchedulePlanFinal plan = projPlan.getRight();

            for (WorkBase work : plan.getWorks()) {
                Map<String, String> jsonMap = new TreeMap<>();
                jsonMap.put("project_id", String.valueOf(projectId));
                // commons-lang abbreviates the package part of the class name so it fits in 100
                // characters.
                jsonMap.put("work_class", ClassUtils.getAbbreviatedName(work.getClass(), 100));
                jsonMap.put("status", work.getStatus().toString());
                jsonMap.put("last_schedule_time", DateTimeUtil.msTimestampToFullDatetimeString(work.getLastScheduleTime()));
                jsonMap.put("launched_times", String.valueOf(work.getLaunchedTimes()));
                ret.add(jsonMap);
            }
        }

        return ret;
    }
}
