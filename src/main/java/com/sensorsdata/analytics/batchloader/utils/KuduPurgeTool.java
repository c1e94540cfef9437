/*
 * Command-line tool, started through Hadoop's ToolRunner, that moves out and then deletes Kudu
 * data for every project in the metadata store. run first calls init, which registers this object
 * as LoaderDaemon.instance, installs the Terminator shutdown hook, initialises the shared Impala
 * client and queues a long-job runner thread. run then starts that thread and refuses to go on if
 * any project name starts with a dot. For each project it builds a plan, checks that no Kudu table
 * is still ingesting, and steps the plan twice; after that it deletes the moved-out tables.
 * Terminator's shutdown state is shared by these steps: executePlan stops stepping once shutdown
 * has begun, checkNoIngestingTables begins shutdown before it throws, and finish joins the worker
 * threads after run begins shutdown.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.plan.KuduPurgePlanCreator;
import com.sensorsdata.analytics.batchloader.daemon.threads.LoaderCleaner;
import com.sensorsdata.analytics.batchloader.daemon.threads.LongJobRunner;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purges all kudu physical tables of all projects.
 * <p>
 * Notice:
 * This tool requires that any non purged projects be purged before and no data is being ingested.
 */
public class KuduPurgeTool extends LoaderDaemon {
    private static final Logger logger = LoggerFactory.getLogger(KuduPurgeTool.class);
    /**
     * Worker threads created in init, started in run once init and transaction compensation are
     * done, and joined in finish; as shown it holds only the long-job runner thread.
     */
    private List<Thread> threads = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // ToolRunner handles the generic Hadoop options and then calls run, whose 0 or 1 becomes
        // the process exit status.
        System.exit(ToolRunner.run(new KuduPurgeTool(), args));
    }

    @Override
    public void init() throws Exception {
        super.init();

        LoaderDaemon.instance = this;
        Terminator.addShutdownHook();

        SharedImpalaClient.init(getImpalaConfigInfo());

        LongJobRunner.init();
        LongJobRunner longJobRunner = LongJobRunner.getInstance();
        // The thread is only created here; run starts it after initAndTryCompensateTxn has
        // returned.
        threads.add(new Thread(longJobRunner, "longJobRunner"));
    }

    @Override
    public int run(String[] args) throws Exception {
        // Stays 0 unless an Exception reaches the catch below, which sets it to 1.
        int exitCode = 0;
        try {
            init();
            LoaderDaemon.initAndTryCompensateTxn();

            // start thread of longJobRunner
            threads.forEach(Thread::start);

            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            ProjectDao projectDao = new ProjectDao();
            List<ProjectBean> allProjects = projectDao.getAllProjects();
            // A name starting with "." counts as a project that has not been purged yet. One such
            // project aborts the whole run before any plan is built.
            for (ProjectBean project : allProjects) {
                if (project.getName().startsWith(".")) {
                    throw new Exception("non purged project exists, please purge projects before purge kudu");
                }
            }

            {
                logger.info("begin moveout related ops");
                KuduPurgePlanCreator kuduPurgePlanCreator = new KuduPurgePlanCreator();
                for (ProjectBean project : allProjects) {
                    // The plan drives the steps and the paired WorkBase reports their status,
                    // which executePlan polls to decide when to stop.
                    ImmutablePair<SchedulePlanFinal, WorkBase> planNWork =
                            kuduPurgePlanCreator.createPlan(project.getId(), getGlobalConfigInfo(), getBatchLoaderConfigInfo());
                    SchedulePlanFinal plan = planNWork.getLeft();
                    WorkBase works = planNWork.getRight();
                    // check if there are still ingesting tables for this project
                    checkNoIngestingTables(project);
                    logger.debug("first time moveout ops begin, projectId={}", project.getId());
                    executePlan(project, plan, works);
                    logger.debug("second time moveout ops begin, projectId={}", project.getId());
                    // The same plan is reset and stepped a second time for this project, with the
                    // same works object passed again.
                    plan.resetAll();
                    executePlan(project, plan, works);
                }
            }

            {
                logger.info("begin delete movedout tables");
                // Reached only after every project's two passes have finished without an
                // exception.
                LoaderCleaner.deleteMovedoutTables(physicalTableDao, 0, 0);
            }

            logger.info("purge kudu done.");
            // Printed to stdout without a newline in addition to the log, as is the failure
            // message on stderr below.
            System.out.print("purge kudu done");
        } catch (Exception ex) {
            logger.error("fail to purge kudu", ex);
            System.err.print("fail to purge kudu (see logs for detail)");
            exitCode = 1;
        } finally {
            // Shutdown begins in both outcomes, before finish blocks on joining the worker
            // threads.
            Terminator.beginShutdownPhase("scheduled shutdown");
            finish();
        }
        return exitCode;
    }

    /**
     * Takes the project's first logical table of type 0 and its physical tables, keeps those whose
     * format is KUDU and whose status is INGESTING (case-insensitive), and throws if any of them
     * has a non-zero ingest refcount. Every failure path begins the shutdown phase with a reason
     * before it throws, so run's exception path then ends in shutdown.
     */
    private void checkNoIngestingTables(ProjectBean project) throws Exception {
        TableDao tableDao = new TableDao();
        PhysicalTableDao physicalTableDao = new PhysicalTableDao();
        TableBean ttTable = tableDao.getTableByProjectAndTypeFirst(project.getId(), 0);
        if (null == ttTable) {
            logger.warn("no logical table for projectId={}", project.getId());
            Terminator.beginShutdownPhase("no logical table for projectId=" + project.getId());
            throw new Exception("no logical table for project=" + project.getId());
        }
        List<PhysicalTableBean> ttRelatedPhysicals =
                physicalTableDao.getPhysicalTablesOfLogicalTableId(ttTable.getId());
        // Only null is rejected; an empty list passes and yields no ingesting tables.
        if (null == ttRelatedPhysicals) {
            logger.warn("no physical table for logicalTableId={}", ttTable.getId());
            Terminator.beginShutdownPhase("no physical table for logicalTableId=" + ttTable.getId());
            throw new Exception("no physical table for logicalTableId=" + ttTable.getId());
        }
        List<PhysicalTableBean> ingestingKuduTables = ttRelatedPhysicals.stream()
                .filter(physicalTableBean -> physicalTableBean.getWosStatus() != null
                        && physicalTableBean.getTableFormat() != null)
                .filter(physicalTableBean -> physicalTableBean.getTableFormat().equalsIgnoreCase("KUDU")
                        && physicalTableBean.getWosStatus().equalsIgnoreCase("INGESTING"))
                .collect(Collectors.toList());
        for (PhysicalTableBean ingestingTable : ingestingKuduTables) {
            if (ingestingTable.getIngestRefcnt() != 0) {
                Terminator.beginShutdownPhase("ingesting refcnt != 0, table=" + ingestingTable.getTableName());
                throw new Exception("ingesting refcnt != 0, table=" + ingestingTable.getTableName());
            }
        }
    }

    /**
     * Joins each thread with no timeout, so it waits for every one to return. An interrupt is
     * logged and the next thread is still joined. The finally block marks shutdown done and logs
     * the reason even if super.finish throws.
     */
    @Override
    public void finish() {
        try {
            logger.info("begin joining worker threads");
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                    logger.error("fail to join worker thread", ex);
                }
            }
            super.finish();
        } finally {
            Terminator.markShutdownPhaseDone();
            logger.info("{} really shutdown now, reason={}",
                    KuduPurgeTool.class.getCanonicalName(), Terminator.getReasonDescription());
        }
    }

    /**
     * Calls plan.next() repeatedly until the works report FINISHED or a shutdown has begun.
     * Shutdown is checked first on each pass, so a shutdown that begins mid-plan exits the loop
     * with the status not FINISHED, and the check after the loop turns that into an exception
     * asking to try again.
     */
    private void executePlan(ProjectBean project, SchedulePlanFinal plan, WorkBase works) throws Exception {
        logger.debug("begin execute plan for project={}, projectId={}", project.getName(), project.getId());
        while (true) {
            // stop if already in shutdown phase
            if (Terminator.isShutdownBegan()) {
                logger.debug("shutdown began, exec plan interrupted");
                break;
            }
            // if plan finishes without exception, break the loop.
            if (works.getStatus().equals(WorkBase.WorkStatus.FINISHED)) {
                logger.debug("plan finished successfully");
                break;
            }
            plan.next();
        }
        // throw exception if work failed
        if (!works.getStatus().equals(WorkBase.WorkStatus.FINISHED)) {
            throw new Exception(String.format("could not finish plan for project=%s, projectId=%d, please try again",
                    project.getName(), project.getId()));
        }
    }

}
