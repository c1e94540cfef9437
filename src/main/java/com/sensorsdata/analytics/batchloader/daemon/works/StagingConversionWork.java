/*
 * Converts a project's staged Kudu physical tables to Parquet in background jobs, then verifies
 * the results. doLaunch finds the event logical table and keeps each physical table whose format
 * is KUDU and whose WOS status is STAGING. For each kept table that has no manifest file under the
 * converter runtime directory, it submits a KuduToParquet run to the long-job runner.
 * doCheckFinish waits until every future is done, gathers task exceptions, then confirms each
 * expected manifest now exists. An interruption, any task failure or any missing manifest begins
 * daemon shutdown. The future and manifest lists are cleared on each launch and read by the check.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.threads.LongJobRunner;
import com.sensorsdata.analytics.batchloader.daemon.utils.ExecUtil;
import com.sensorsdata.analytics.batchloader.daemon.utils.FailedJobRecorder;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.kudutoparquet.KuduToParquet;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class StagingConversionWork extends WorkBase {

    private static final Logger logger = LoggerFactory.getLogger(StagingConversionWork.class);

    /**
     * Filled by doLaunch in the same order as manifestFileToCheck and emptied at the start of each
     * launch.
     */
    private List<Future<Integer>> converterTaskFutureList = new ArrayList<>();
    private List<String> manifestFileToCheck = new ArrayList<>();
    /**
     * A single HDFS client serves the manifest checks here and is handed to every converter built
     * by createConverter.
     */
    private HDFSClient hdfsClient = new HDFSClient();

    public StagingConversionWork(int projectId) throws IOException {
        super(projectId);
    }

    @Override
    public void doLaunch() {
        // Clearing first keeps futures and manifests from an earlier launch from being checked
        // again.
        converterTaskFutureList.clear();
        manifestFileToCheck.clear();
        // Tasks and manifests are gathered locally and submitted after the try block, so any tasks
        // gathered before an exception are still launched.
        List<Callable<Integer>> tasks = new ArrayList<>();
        List<String> manifestFiles = new ArrayList<>();
        try {
            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            TableBean eventLogicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);

            // With no event table, shutdown begins and nothing is submitted; the empty future list
            // then makes doCheckFinish report finished.
            if (null == eventLogicalTable) {
                logger.warn("no logical table for projectId={}", this.getProjectId());
                Terminator.beginShutdownPhase("no logical table for projectId=" + this.getProjectId());
                return;
            }

            List<PhysicalTableBean> physicalTableBeanList = physicalTableDao.getPhysicalTablesOfLogicalTableId(eventLogicalTable.getId());

            if (null == physicalTableBeanList) {
                logger.warn("no physical table for logicalTableId={}", eventLogicalTable.getId());
                Terminator.beginShutdownPhase("no physical table for logicalTableId=" + eventLogicalTable.getId());
                return;
            }

            // Example: of tables (KUDU, STAGING), (KUDU, ONLINE) and (PARQUET, STAGING), only the
            // first is kept.
            List<PhysicalTableBean> needConvertStagedKuduTables = physicalTableBeanList.stream()
                    .filter(t -> "KUDU".equals(t.getTableFormat()) && "STAGING".equals(t.getWosStatus()))
                    .collect(Collectors.toList());

            for (PhysicalTableBean t : needConvertStagedKuduTables) {
                // manifest路径用于检查是否完成
                String manifest = Paths.get(Paths.get(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, t.getTableName()).toString(), "manifest").toString();
                // Tables that already have a manifest are skipped, so a relaunch does not convert
                // them again.
                if (!hdfsClient.exists(manifest)) {
                    logger.debug("launch parquet converter for kudu table, tableName={}, projectId={}", t.getTableName(), this.getProjectId());
                    // createConverter runs inside the job, not at launch, and each lambda captures
                    // its own loop table. If createConverter returns null, calling run throws
                    // NullPointerException, which doCheckFinish then sees as an
                    // ExecutionException.
                    tasks.add(() -> createConverter().run(this.getProjectId(), t));
                    manifestFiles.add(manifest);
                }
            }
        }
        catch (SQLException | IOException e) {
            String errMsg = "fail to check staging converted data or fail to launch ParquetConverter.";
            logger.error(errMsg + " projectId={}", this.getProjectId(), e);
            // The diagnosis runs before shutdown begins, so its report is already among the
            // shutdown reasons.
            diagnoseJob();
            Terminator.beginShutdownPhase(errMsg + " projectId=" + this.getProjectId(), e);
        }

        // Submitted in the order gathered, matching the manifest list added next.
        tasks.forEach(c -> converterTaskFutureList.add(LongJobRunner.getInstance().submit(c)));
        manifestFileToCheck.addAll(manifestFiles);
        logger.debug("parquet converter launched. manifestsToCheck=[{}], futureSize={}", Joiner.on(",").join(manifestFiles), converterTaskFutureList.size());
    }

    /**
     * Runs an external diagnose script on the last failed Kudu-to-Parquet job id and adds its
     * output to the shutdown reasons. An empty id only logs a warning. Any exception, including
     * one from a null id at the equals call, is logged and swallowed.
     */
    protected void diagnoseJob() {
        String jobId = FailedJobRecorder.getLastFailedKudu2ParqJobId();
        try {
            if (!jobId.equals("")) {
                // The job id is appended to the command string exactly as recorded.
                String report = ExecUtil.execToString("python3 /home/sa_cluster/sa/batch_loader/bin/diagnose_loader_job.py " + jobId);
                Terminator.addShutdownReason("[failed kudu2parquet job report:\n" + report + "\n]");
            }
            else {
                logger.warn("can not diagnose job id, no job id recorded.");
            }
        }
        catch (Exception e) {
            logger.error("fail to diagnose job, jobId={}", jobId, e);
        }
    }

    /**
     * Builds a converter from the running daemon's clients and configs, or returns null when no
     * daemon instance exists. Each converter gets its own copy of the project's job Configuration,
     * so changes it makes do not reach the daemon's copy.
     */
    KuduToParquet createConverter() throws Exception {
        LoaderDaemon loaderDaemon = LoaderDaemon.instance;
        if (null == loaderDaemon) {
            logger.warn("loader daemon instance is null, can not create converter object");
            return null;
        }
        else {
            Configuration conf = new Configuration(loaderDaemon.getJobConf(this.getProjectId()));
            return new KuduToParquet(loaderDaemon.getMetaClient(), loaderDaemon.getKuduConfigInfo(),
                    conf, loaderDaemon.getBatchLoaderConfigInfo(), hdfsClient, SharedImpalaClient.getLoaderHiveClient());
        }
    }

    @Override
    public boolean doCheckFinish() {
        // Any unfinished future returns false. With no futures at all, control falls through and
        // the work reports finished.
        if (converterTaskFutureList.stream().filter(f -> !f.isDone()).findFirst().isPresent()) {
            return false;
        }
        else {
            // 提供给terminate使用的数据
            List<Throwable> throwables = new ArrayList<>();
            List<String> exceptionDescList = new ArrayList<>();
            boolean shouldTerminate = false;
            try {
                // Futures are drained in launch order; each ExecutionException records its cause
                // and description, then moves on to the next future.
                for (Future<Integer> f : converterTaskFutureList) {
                    while (true) {
                        try {
                            Integer ret = f.get();
                            if (ret != null && ret != 0) {
                                logger.warn("parquet converter got non-zero ret code, ret={}", ret);
                            }
                            break;
                        }
                        catch (InterruptedException ignored) {
                            // An interruption is remembered and get is retried after 3 seconds.
                            // The finally block then restores the thread's interrupt flag and
                            // begins shutdown once, after all futures are read.
                            shouldTerminate = true;
                            Timer.sleepSec(3);
                        }
                        catch (ExecutionException e) {
                            logger.warn("parquet converter got exception.", e);
                            throwables.add(e.getCause());
                            exceptionDescList.add(e.toString());
                            break;
                        }
                    }
                }
            }
            finally {
                if (shouldTerminate) {
                    Thread.currentThread().interrupt();
                    Terminator.beginShutdownPhase("Some converter tasks are interrupted");
                }
            }
            // Task failures are reported before any manifest check. For example, 1 failure among 3
            // jobs gives exceptionNumber=1 and launchedJobNumber=3.
            if (!throwables.isEmpty()) {
                String errMsg = String.format(
                        "exception while parquet converter running." +
                        " exceptionNumber=%d, launchedJobNumber=%d, projectId=%d, exceptionDesc=[%s]",
                        throwables.size(), converterTaskFutureList.size(), this.getProjectId(), Joiner.on(",").join(exceptionDescList));
                logger.error(errMsg);
                Terminator.beginShutdownPhase(errMsg);
                return true;
            }
            else {
                // A manifest counts as unfinished if it is absent or if the exists check throws.
                List<String> unfinishedManifest = manifestFileToCheck.stream().filter(s -> {
                    try {
                        return !hdfsClient.exists(s);
                    }
                    catch (IOException e) {
                        logger.error("fail to check manifest file exists, path={}", s);
                        return true;
                    }
                }).collect(Collectors.toList());
                if (unfinishedManifest.isEmpty()) {
                    return true;
                }
                else {
                    String errMsg = "alter converting tasks done, some manifest file still fail to check exists";
                    logger.error(errMsg + ", projectId={}, files=[{}]", this.getProjectId(), Joiner.on(",").join(unfinishedManifest));
                    Terminator.beginShutdownPhase(errMsg + ", projectId=" + this.getProjectId() + ", files=[" + Joiner.on(",").join(unfinishedManifest) + "]");
                    // Every path past the done check returns true, so a failed run ends this work
                    // and leaves the rest to shutdown.
                    return true;
                }
            }
        }
    }

}
