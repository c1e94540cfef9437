/*
 * Runs one project's profile-loading MapReduce job in the background and reports when it ends.
 * loadProfile picks the furthest Kafka consumer profile output path, then submits a task to the
 * shared LongJobRunner. That task configures and submits a map-only Hadoop job, polls it every 5
 * seconds, and on success hands the base path to the output handler. The caller polls isFinished,
 * where a non-zero result or an exception begins the global shutdown phase. stop kills a running
 * job, and the task calls it itself once shutdown has begun.
 */
package com.sensorsdata.analytics.batchloader.profileprocessor;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.threads.LongJobRunner;
import com.sensorsdata.analytics.batchloader.daemon.utils.KafkaConsumerOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.OutputHandlerImpl;
import com.sensorsdata.analytics.batchloader.utils.HadoopJobConfUtil;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ProfileProcessor.class);
    private static final String NO_JOB_ERROR = "hadoop job is null";

    private final Integer projectId;
    private final BatchLoaderJob batchLoaderJob;
    private HDFSClient hdfsClient;
    /**
     * Set in loadProfile before the task is submitted; configureHadoopJob and handleOutput read it
     * inside the task.
     */
    private String profileBasePath;
    /**
     * Null until the task runs configureHadoopJob, so a stop call before then does nothing.
     */
    private Job hadoopJob;
    /**
     * Assigned only by loadProfile, so isFinished must not be called before loadProfile.
     */
    private Future<Integer> taskResult;

    public ProfileProcessor(Integer projectId, BatchLoaderJob batchLoaderJob) {
        this.projectId = projectId;
        this.batchLoaderJob = batchLoaderJob;
        this.hdfsClient = batchLoaderJob.getHdfsClient();
    }

    /**
     * Returns false while the task runs and true once it is done, whatever the outcome. A null or
     * 0 result counts as success; for example, a -1 from a failed job begins shutdown.
     */
    public boolean isFinished() {
        if (taskResult.isDone()) {
            try {
                Integer result = taskResult.get();
                if (result != null && result != 0) {
                    logger.warn("Profile processor got non-zero ret code: {}", result);

                    String statusMsg = "Profile processor got non-zero ret code: " + result;
                    Terminator.beginShutdownPhase(statusMsg);
                }
                return true;
            } catch (Exception e) {
                logger.warn("Profile processor got exception.", e);
                String statusMsg = String.format("exception while profile processor running. projectId=%d", projectId);
                Terminator.beginShutdownPhase(statusMsg, e);
                return true;
            }
        }
        return false;
    }

    public void loadProfile() throws Exception {
        logger.info("begin to profile load main");
        KafkaConsumerOutputScanner scanner = new KafkaConsumerOutputScanner(hdfsClient);
        profileBasePath = scanner.getFurthestKafkaConsumerOutputProfilePath(projectId);
        // Returns 0 on success and -1 when shutdown began or the job failed. Exceptions from
        // configuring, submitting or output handling reach isFinished through taskResult.get().
        Callable<Integer> task = () -> {
            configureHadoopJob();
            submitHadoopJob();
            while (true) {
                // Checked first in every round, so a shutdown kills the job even while it is still
                // running.
                if (Terminator.isShutdownBegan()) {
                    logger.info("shutdown began, stop profile processor now.");
                    stop();
                    return -1;
                }
                // A successful job is also complete, so success is tested first and the else-if
                // catches only jobs that completed and failed.
                if (isHadoopJobSuccessful()) {
                    handleOutput();
                    logger.info("Profile processor completed successfully.");
                    return 0;
                } else if (isHadoopJobComplete()) {
                    logger.error("Profile processor completed, but failed.");
                    return -1;
                } else {
                    Timer.sleepSec(5);
                }
            }
        };
        taskResult = LongJobRunner.getInstance().submit(task);
    }

    private void configureHadoopJob() throws Exception {
        GlobalConfigInfo globalConfigInfo = batchLoaderJob.getGlobalConfigInfo();
        // Built as a copy, so the settings below do not change the project configuration held by
        // batchLoaderJob.
        Configuration jobConf = new Configuration(batchLoaderJob.getJobConf(projectId));
        BatchLoaderConfigInfo batchLoaderConfigInfo = batchLoaderJob.getBatchLoaderConfigInfo();

        jobConf.set("DEFAULT_TIME_ZONE_ID", globalConfigInfo.getDefaultTimeZoneId());
        jobConf.setLong("maxFlushMessageCount", batchLoaderConfigInfo.getKafkaConsumerMaxFlushCount());
        HadoopJobConfUtil.initProfileProcessorJobConf(jobConf, batchLoaderConfigInfo);

        SensorsAnalyticsUtils.setPropertiesToHadoopJobConf(jobConf);

        String masterAddress = batchLoaderJob.getKuduConfigInfo().getMasterAddress();
        jobConf.set("kudu.master.address", masterAddress);
        jobConf.set("kudu.table.namespace", batchLoaderJob.getKuduConfigInfo().getTableNamespace());
        // ProfileProcessorCombineInputFormat.getSplits reads this to pair partition files; when it
        // is missing there, no splits are built.
        jobConf.setInt("kafka.partitions.count", batchLoaderJob.getKafkaPartitionCount());
        jobConf.setBoolean("enableSkipBadJsonRecord", batchLoaderConfigInfo.getEnableSkipBadJsonRecord());
        jobConf.setBoolean("enableSkipNotExistProperty", batchLoaderConfigInfo.getEnableSkipNotExistProperty());

        hadoopJob = Job.getInstance(jobConf);
        String jobName = String.format("ProfileProcessor-%d-%d", projectId, System.currentTimeMillis());
        hadoopJob.setJobName(jobName);

        hadoopJob.setJarByClass(ProfileProcessor.class);
        hadoopJob.setMapperClass(ProfileProcessorMapper.class);
        hadoopJob.setMapOutputKeyClass(NullWritable.class);
        hadoopJob.setMapOutputValueClass(NullWritable.class);
        // Zero reducers and NullOutputFormat make this a map-only job that writes no output files
        // of its own.
        hadoopJob.setNumReduceTasks(0);
        hadoopJob.setOutputFormatClass(NullOutputFormat.class);

        // Not recursive, so only files directly under <base>/profile become inputs.
        FileInputFormat.setInputDirRecursive(hadoopJob, false);
        Path inputPath = new Path(Paths.get(profileBasePath, "profile").toString());
        FileInputFormat.setInputPaths(hadoopJob, inputPath);
        // The marker path is three levels above the input directory. For example, base /a/b/c/d
        // gives input /a/b/c/d/profile and marker /a/b/ENABLE_DOUBLE_MAPPER. If the marker exists,
        // the combine format pairs two partition files per split; otherwise each file is its own
        // split.
        String enableDoubleMapperFilePath = Paths.get(inputPath.getParent().getParent().getParent().toString(), "ENABLE_DOUBLE_MAPPER").toString();
        if (hdfsClient.exists(enableDoubleMapperFilePath)) {
            hadoopJob.setInputFormatClass(ProfileProcessorCombineInputFormat.class);
        } else {
            hadoopJob.setInputFormatClass(ProfileProcessorInputFormat.class);
        }
        KerberosUtils.setHadoopConfWithKuduAccess(masterAddress, hadoopJob);
    }

    private void submitHadoopJob() throws InterruptedException, ClassNotFoundException, IOException {
        if (hadoopJob == null) {
            logger.info("No hadoop job to create, return directly.");
            return;
        }
        hadoopJob.submit();
    }

    private boolean isHadoopJobSuccessful() throws IOException {
        if (hadoopJob == null) {
            logger.error(NO_JOB_ERROR);
            throw new IOException(NO_JOB_ERROR);
        }
        return hadoopJob.isSuccessful();
    }

    private boolean isHadoopJobComplete() throws IOException {
        if (hadoopJob == null) {
            logger.error(NO_JOB_ERROR);
            throw new IOException(NO_JOB_ERROR);
        }
        return hadoopJob.isComplete();
    }

    private void handleOutput() throws Exception {
        OutputHandlerImpl outputHandler = new OutputHandlerImpl(projectId, batchLoaderJob);
        List<String> results = new ArrayList<>();
        results.add(profileBasePath);
        outputHandler.handleKafkaConsumerOutputProfile(results, 0);
    }

    /**
     * Kills the job only if it exists and is not complete. Any failure is logged and not rethrown,
     * so callers such as the polling task are not interrupted.
     */
    public void stop() {
        try {
            if (hadoopJob != null &&
                    !isHadoopJobComplete()) {
                logger.info("Stop hadoop job: {}", hadoopJob.getJobName());
                hadoopJob.killJob();
            }
        } catch (Exception e) {
            logger.error("Kill profile processor hadoop job failed.", e);
        }
    }
}
