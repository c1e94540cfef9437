/*
 * Runs as a daemon thread that repeatedly builds, submits and watches a Hadoop MapReduce job
 * reading a Kafka topic, either in batch mode (mappers plus reducers writing files to an output
 * directory) or in stream mode (map-only, no output). A static init copies settings from a
 * BatchLoaderJob into one shared instance. Each round of run claims a ZooKeeper path, reads
 * per-partition start offsets from the meta client, configures and submits the job, then polls it
 * every five seconds until it completes, is stopped or is killed. Successful batch rounds write
 * partition progress back, touch marker files and choose the pacing of the next round. Per-round
 * fields (startTimeStr, offsets, hadoopJob, zkPath, enableDoubleMapper) are written by
 * prepareKafkaConsumer and submitHadoopJob and read by the later steps, so that order is required.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.utils.ExecUtil;
import com.sensorsdata.analytics.batchloader.daemon.utils.FailedJobRecorder;
import com.sensorsdata.analytics.batchloader.daemon.utils.LicenseChecker;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.kafkaconsumer.KafkaConsumerBatchMapper;
import com.sensorsdata.analytics.batchloader.kafkaconsumer.KafkaConsumerBatchReducer;
import com.sensorsdata.analytics.batchloader.kafkaconsumer.KafkaConsumerInputFormat;
import com.sensorsdata.analytics.batchloader.kafkaconsumer.KafkaConsumerStreamMapper;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterGroupComparator;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterKey;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterKeyComparator;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterPartitioner;
import com.sensorsdata.analytics.batchloader.script.ScriptSupport;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.HadoopJobConfUtil;
import com.sensorsdata.analytics.batchloader.utils.KafkaConsumerOutputPathParser;
import com.sensorsdata.analytics.batchloader.utils.PhysicalTableBeanSerdes;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.KafkaConsumerClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.TIPStatus;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobPriority;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.kafka.common.PartitionInfo;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerLauncher implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(KafkaConsumerLauncher.class);
    /**
     * Grace period in milliseconds (20 000) that stopKafkaConsumer waits for the job to end on its
     * own, after removing its ZooKeeper path, before killing it.
     */
    private static final long WAIT_TIME_BEFORE_KILL = 1000 * 20;
    private static final String NO_JOB_ERROR = "hadoop job is null";

    private HDFSClient hdfsClient;
    private BatchLoaderConfigInfo batchLoaderConfigInfo;
    private KuduConfigInfo kuduConfigInfo;

    private BatchLoaderMetaClient metaClient;
    private String kafkaTopicName;
    private int kafkaPartitionCount;
    private Configuration configuration;
    private String defaultTimeZoneId;
    private KafkaConfigInfo kafkaConfigInfo;
    private KafkaConsumerClient consumerClient;

    /**
     * Set only by init; getInstance returns null until init has completed successfully.
     */
    private static KafkaConsumerLauncher instance;
    /**
     * Start offset per partition id for the current round, reloaded in every prepareKafkaConsumer;
     * it must hold exactly kafkaPartitionCount entries, and createHadoopJob reads keys 0 to
     * kafkaPartitionCount - 1.
     */
    private Map<Integer, Long> kafkaPartitionOffset;
    /**
     * Formatted once per round and reused as the offset lookup key, in the job name, in the batch
     * output directory name and as a job setting.
     */
    private String startTimeStr;
    /**
     * Job of the current round; null before the first submit, and the status helpers throw
     * IOException while it is null.
     */
    private Job hadoopJob;
    private ZookeeperClient zookeeperClient;      // kafkaConsumer will init a zk path, delete it by killing the thread

    private String zkPath;
    private String saHome;
    private String outputParentPath;
    // whether the next batch job splits each kafka partition over two mappers
    private boolean enableDoubleMapper = false;

    /**
     * Fills a new launcher from the job's settings and publishes it last, so a failure while
     * creating the Kafka client leaves the previous instance (or null) in place. The Configuration
     * is copied here, and that single copy is then reused and overwritten by every later round of
     * createHadoopJob.
     */
    public static void init(BatchLoaderJob job) throws Exception {
        KafkaConsumerLauncher kafkaConsumerLauncher = new KafkaConsumerLauncher();
        kafkaConsumerLauncher.setKuduConfigInfo(job.getKuduConfigInfo());
        kafkaConsumerLauncher.setBatchLoaderConfigInfo(job.getBatchLoaderConfigInfo());
        kafkaConsumerLauncher.setMetaClient(job.getMetaClient());
        kafkaConsumerLauncher.setKafkaTopicName(job.getKafkaTopicName());
        kafkaConsumerLauncher.setKafkaPartitionCount(job.getKafkaPartitionCount());
        kafkaConsumerLauncher.setConfiguration(new Configuration(job.getJobConf()));
        kafkaConsumerLauncher.setDefaultTimeZoneId(job.getGlobalConfigInfo().getDefaultTimeZoneId());
        kafkaConsumerLauncher.setHdfsClient(job.getHdfsClient());
        kafkaConsumerLauncher.setKafkaConfigInfo(job.getKafkaConfigInfo());
        kafkaConsumerLauncher.initKafkaClient(job.getKafkaConfigInfo());
        instance = kafkaConsumerLauncher;
    }

    public static KafkaConsumerLauncher getInstance() {
        return instance;
    }

    private KafkaConsumerLauncher() {
    }

    public String getDefaultTimeZoneId() {
        return defaultTimeZoneId;
    }

    public void setDefaultTimeZoneId(String defaultTimeZoneId) {
        this.defaultTimeZoneId = defaultTimeZoneId;
    }

    public void setHdfsClient(HDFSClient hdfsClient) {
        this.hdfsClient = hdfsClient;
    }

    public void setKuduConfigInfo(KuduConfigInfo kuduConfigInfo) {
        this.kuduConfigInfo = kuduConfigInfo;
    }

    public void setMetaClient(BatchLoaderMetaClient metaClient) {
        this.metaClient = metaClient;
    }

    public void setBatchLoaderConfigInfo(BatchLoaderConfigInfo batchLoaderConfigInfo) {
        this.batchLoaderConfigInfo = batchLoaderConfigInfo;
    }

    /**
     * The client is used only by getPartitionEndOffset, to find partition leaders and latest
     * offsets when double mappers are enabled.
     */
    public void initKafkaClient(KafkaConfigInfo kafkaConfigInfo) throws IOException {
        this.consumerClient = new KafkaConsumerClient(kafkaConfigInfo);
    }

    public void setKafkaTopicName(String kafkaTopicName) {
        this.kafkaTopicName = kafkaTopicName;
    }

    public void setKafkaPartitionCount(int kafkaPartitionCount) {
        this.kafkaPartitionCount = kafkaPartitionCount;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public KafkaConfigInfo getKafkaConfigInfo() {
        return kafkaConfigInfo;
    }

    public void setKafkaConfigInfo(KafkaConfigInfo kafkaConfigInfo) {
        this.kafkaConfigInfo = kafkaConfigInfo;
    }

    /**
     * Prepares one round: environment home, output root, ZooKeeper path, start time and partition
     * offsets. stopKafkaConsumer deletes this same path and only then waits for the job to exit,
     * so the path's removal acts as the stop signal for a running consumer.
     */
    private void prepareKafkaConsumer() throws Exception {
        saHome = System.getenv("SENSORS_ANALYTICS_HOME");
        outputParentPath = BatchLoaderConstants.RUNTIME_KAFKA_CONSUMER;

        if (null == zookeeperClient) {
            zookeeperClient = new ZookeeperClient();
        }

        // init zk, check zk path
        zkPath = ZookeeperClient.getPath(zookeeperClient.getZookeeperRootPath(), "KafkaConsumer");
        // A leftover path, for example from a stream job killed for pending tasks, is removed and
        // followed by a 60 000 ms pause before being recreated.
        if (zookeeperClient.checkExists(zkPath)) {
            logger.error("zk path exists, kafkaConsumer may has started.");
            zookeeperClient.deletePath(zkPath);
            Timer.sleepMillisecond(60000L);
        }
        zookeeperClient.createPath(zkPath);

        // Must be set before loadKafkaPartitionOffset, which looks offsets up by this timestamp.
        startTimeStr = DateFormat.SHORT_DATETIME_FORMAT.format(new Date().getTime());
        loadKafkaPartitionOffset();
        logger.info("getKafkaPartitionOffset finish");
    }

    /**
     * Returns at once on simplified clusters and in batch mode. In stream mode it polls every five
     * seconds until the parser reports no profile session paths left to load; there is no time
     * limit.
     */
    private void waitForProfileLoad() {
        if (LoaderDaemon.instance.getGlobalConfigInfo().getSimplifiedCluster()) {
            return;
        }
        if (isBatchMode()) {
            return;
        }
        // When kafka consumer is in stream mode, must wait for profile import.
        logger.info("Wait profile load done, when kafka consumer is launched by stream mode.");
        KafkaConsumerOutputPathParser parser = new KafkaConsumerOutputPathParser(hdfsClient);
        try {
            while (true) {
                if (parser.getNeedLoadProfileSessionPaths().isEmpty()) {
                    logger.info("No profile will be loaded, Can launch kafka consumer.");
                    break;
                }

                Timer.sleepSec(5);
            }
        } catch (IOException e) {
            logger.error("Get full profile paths failed.", e);
            Terminator.beginShutdownPhase("Get full profile paths failed.", e);
        }
    }

    /**
     * When the consumer is disabled the thread only idles until shutdown. Otherwise it loops over
     * rounds inside WithRetry.call, passing the configured retry count and a 10 000 ms argument;
     * the ZooKeeper client is closed in every case once the loop ends.
     */
    @Override
    public void run() {
        if (!batchLoaderConfigInfo.getEnableKafkaConsumer()) {
            logger.info("kafka consumer disabled.");
            while (!Terminator.isShutdownBegan()) {
                Timer.sleepSec(1);
            }
        } else {
            logger.info("kafka consumer enabled.");
            LicenseChecker.allowOrBlock();
            waitForProfileLoad();

            // begin hadoop job
            int retryTimes = batchLoaderConfigInfo.getKafkaConsumerRetryTimes();
            try {
                WithRetry.call(retryTimes, 10 * 1000L, "launch kafka consumer", () -> {
                    // Each pass is one job: exit on shutdown, hold off while importing is not
                    // allowed, then prepare, submit and monitor.
                    while (true) {
                        if (Terminator.isShutdownBegan()) {
                            break;
                        }
                        // While importing is not allowed no job is submitted; the flag is
                        // rechecked every five seconds.
                        if (!LicenseChecker.isAllowImporting()) {
                            Timer.sleepSec(5);
                            continue;
                        }

                        // Failures while preparing or submitting are not retried: they begin
                        // shutdown immediately and leave the loop.
                        try {
                            prepareKafkaConsumer();
                            submitHadoopJob();
                        } catch (Exception e) {
                            logger.error("Begin kafka consumer job failed.", e);
                            Terminator.beginShutdownPhase("Begin kafka consumer failed", e);
                            break;
                        }

                        // Exceptions from here leave the lambda and go to WithRetry; a normal
                        // return (stop, kill or a finished batch round) starts the next round.
                        monitorHadoopJob();
                    }
                });
            } catch (Exception e) {
                logger.error("get job status failed.", e);
                diagnoseJob();
                Terminator.beginShutdownPhase("get job status failed", e);
            } finally {
                if (null != zookeeperClient) {
                    try {
                        zookeeperClient.close();
                    } catch (Exception e) {
                        logger.error("Failed to close zookeeper client");
                    }
                }
            }
        }
    }

    /**
     * Polls every five seconds. The checks run in a fixed order each pass: shutdown first, then
     * completion, then pending map tasks (stream mode only), then the import-allow timer. Any of
     * them ends monitoring, and all except completion handling return without throwing.
     */
    private void monitorHadoopJob() throws Exception {
        long beginTimes = System.currentTimeMillis();
        // Five minutes, in milliseconds, counted from the start of monitoring and not per task.
        long pendingTimeThreshold = 1000 * 60 * 5;
        LicenseChecker.AllowImportingDelayedTimer delayedFalseTimer =
                new LicenseChecker.AllowImportingDelayedTimer(false, 60 * 1000L);
        delayedFalseTimer.reset();

        do {
            if (Terminator.isShutdownBegan()) {
                logger.info("shutdown began, stop kafka consumer now.");
                stopKafkaConsumer();
                break;
            }

            if (isHadoopJobComplete()) {
                handleJobCompletion();
                break;
            }

            // check pending here
            if (!isBatchMode()) {
                try {
                    // Any map task still PENDING after the threshold kills the whole job. The
                    // ZooKeeper path is left in place, so the next prepareKafkaConsumer deletes it
                    // and pauses before resubmitting.
                    long pendingMapTaskCount = Arrays.asList(hadoopJob.getTaskReports(TaskType.MAP)).stream()
                            .filter(t -> t.getCurrentStatus() == TIPStatus.PENDING)
                            .count();

                    if (pendingMapTaskCount > 0 && System.currentTimeMillis() - beginTimes > pendingTimeThreshold) {
                        logger.warn("kafka consumer task pending timeout, will kill job, pendingCnt={}",
                                pendingMapTaskCount);
                        killHadoopJob();
                        break;
                    }
                } catch (Exception e) {
                    // Errors while fetching task reports are only logged, so the pending check is
                    // simply skipped on that pass.
                    logger.warn("error when checking pending cnt.", e);
                }
            }

            // The timer is built with false and 60 000 ms; when check() reports true the consumer
            // is stopped and run then waits for importing to be allowed again.
            if (delayedFalseTimer.check()) {
                logger.info("allow importing has been stable for some time, kafka consumer will be killed.");
                stopKafkaConsumer();
                logger.info("kafka consumer killed. begin wait for allow importing.");
                break;
            }

            if (LoaderDaemon.verboseLogOn) {
                logger.debug("delayedFalseTimer, lastEnter={}({}), durationThresholdMs={}, allowImporting={}",
                        delayedFalseTimer.getFirstEnterTime(), new DateTime(delayedFalseTimer.getFirstEnterTime()),
                        delayedFalseTimer.getDuration(),
                        LicenseChecker.isAllowImporting());
            }
            Timer.sleepSec(5);
        } while (true);
    }

    /**
     * Batch jobs are expected to finish: on success this writes progress and markers and picks the
     * pacing of the next round; on failure it throws so WithRetry handles it. Stream jobs are
     * expected to run forever, so any completion is recorded for diagnosis and thrown as an error.
     */
    private void handleJobCompletion() throws Exception {
        if (isBatchMode()) {
            if (isHadoopJobSuccessful()) {
                // write-back kafka partition progress.
                updatePartitionProgress();

                // This is the directory set in createHadoopJob, outputParentPath followed by the
                // job name, for example KafkaConsumer-batch-<startTimeStr>.
                String outputPath = FileOutputFormat.getOutputPath(hadoopJob).toUri().toString();
                if (enableDoubleMapper) {
                    String flag = outputPath + "/" + "ENABLE_DOUBLE_MAPPER";
                    logger.info("touch success file: {}", flag);
                    hdfsClient.touchEmptyFile(flag, 3);
                }

                // PENDING is touched after the optional ENABLE_DOUBLE_MAPPER marker, so when both
                // exist the double-mapper marker is already present.
                String flag = outputPath + "/" + "PENDING";
                logger.info("touch success file: {}", flag);
                hdfsClient.touchEmptyFile(flag, 3);

                // The path is removed only after progress and markers are written, so the next
                // prepareKafkaConsumer recreates it without the 60 000 ms pause.
                zookeeperClient.deletePath(zkPath);

                if (isCatchingUp()) {
                    // 赶上数据流速时，使用更长的间隔
                    logger.info("Begin long time sleep");

                    // 取消双 Mapper
                    enableDoubleMapper = false;
                    logger.info("Disable double mapper in next loop");

                    // 在赶上最新的数据后，进入长间隔的 Kafka Consumer 任务阶段
                    Integer jobDurationSeconds = (int) (
                            (hadoopJob.getFinishTime() - hadoopJob.getStartTime()) / 1000L
                    );
                    Integer configuredDurationSeconds = batchLoaderConfigInfo.getKafkaConsumerBatchJobPeriod();
                    if (jobDurationSeconds < configuredDurationSeconds) {
                        Integer remainsSeconds = configuredDurationSeconds - jobDurationSeconds;
                        InterruptibleSleeper.sleepSec(remainsSeconds);
                    }
                } else if (batchLoaderConfigInfo.getEnableDoubleMapperInBatch()) {
                    enableDoubleMapper = true;
                    logger.info("Enable double mapper in next loop");
                }
            } else {
                throw new Exception("Hadoop job has completed, but failed.");
            }
        } else {
            // stream mode, job should not complete, if complete, then launch it again
            reportFailedJob();
            throw new Exception("Hadoop job has completed.");
        }
    }

    /**
     * 数据是否已经赶上
     */
    private boolean isCatchingUp() throws IOException {
        // Caught up means the job's CATCH_UP_MARK counter reached floor(partitionCount x ratio).
        // With 12 partitions and a ratio of 0.8 the target is floor(9.6) = 9, so a counter value
        // of 9 or more returns true; a ratio of 0 makes the target 0 and the result always true.
        Counter catchUpMarkCounter = hadoopJob.getCounters().findCounter(
                "KAFKA_BATCH_MAPPER", "CATCH_UP_MARK"
        );

        double catchUpRatio = batchLoaderConfigInfo.getKafkaConsumePartitionRatioForCatchingUp();
        Long catchUpTargetPartitionCount = (long) Math.floor(kafkaPartitionCount * catchUpRatio);

        return catchUpMarkCounter.getValue() >= catchUpTargetPartitionCount;
    }

    /**
     * Writes start and end offsets for each partition in ascending partition order, all tagged
     * with one timestamp. A SQLException is logged and rethrown, so partitions after the failing
     * one are not written in this round.
     */
    private void updatePartitionProgress() throws Exception {
        Map<Integer, Pair<Long, Long>> kafkaProgress = getKafkaProgressFromCounters(
                hadoopJob.getCounters().getGroup("KAFKA_PROGRESS")
        );
        Date startTime = new Date();
        for (Map.Entry<Integer, Pair<Long, Long>> entry : kafkaProgress.entrySet()) {
            try {
                metaClient.updatePartitionProgress(entry.getKey(),
                        DateFormat.SHORT_DATETIME_FORMAT.format(startTime),
                        entry.getValue().getLeft(), entry.getValue().getRight());
            } catch (SQLException e) {
                logger.error("update partition progress failed", e);
                throw e;
            }
        }
    }

    /**
     * Counter names must be KIND-partition, for example START_OFFSET-3 sets the left value of
     * partition 3 and END_OFFSET-3 the right. A name with any other number of dashes throws
     * IllegalArgumentException, and a non-numeric partition throws NumberFormatException. A
     * missing START or END counter leaves 0, and an unknown KIND still creates a (0, 0) entry.
     */
    private Map<Integer, Pair<Long, Long>> getKafkaProgressFromCounters(CounterGroup group) {
        Map<Integer, Pair<Long, Long>> kafkaProgress = new TreeMap<>();
        for (Counter counter : group) {
            final String name = counter.getName();
            final String[] items = name.split("-");
            if (items.length != 2) {
                logger.error("Invalid kafka progress counter: {}", name);
                throw new IllegalArgumentException("Invalid kafka progress counter:" + name);
            }

            int partition = Integer.parseInt(items[1]);
            if (!kafkaProgress.containsKey(partition)) {
                kafkaProgress.put(partition, MutablePair.of(0L, 0L));
            }

            // The cast holds because only MutablePair values are put into this map.
            MutablePair<Long, Long> partitionProgress = (MutablePair<Long, Long>) kafkaProgress.get(partition);
            if (items[0].equals("START_OFFSET")) {
                partitionProgress.setLeft(counter.getValue());
            } else if (items[0].equals("END_OFFSET")) {
                partitionProgress.setRight(counter.getValue());
            }
        }

        return kafkaProgress;
    }

    /**
     * Skipped on simplified clusters. Runs the diagnose script for the job id that reportFailedJob
     * recorded and adds its output to the shutdown reasons; an empty id only logs a warning, and a
     * null id or script failure ends in the catch and is only logged.
     */
    protected void diagnoseJob() {
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();
        if (globalConfigInfo.getSimplifiedCluster()) {
            return;
        }

        String failedJobId = FailedJobRecorder.getLastFailedKafkaConsumerJobId();
        String command = "python3 /home/sa_cluster/sa/batch_loader/bin/diagnose_loader_job.py ";
        try {
            if (failedJobId.equals("")) {
                logger.warn("can not diagnose job id, no job id recorded.");
            } else {
                String diagnoseResult = ExecUtil.execToString(command + failedJobId);
                Terminator.addShutdownReason("[failed kafka consumer job report:\n" + diagnoseResult + "\n]");
            }
        } catch (Exception e) {
            logger.error("fail to diagnose job, jobId={}", failedJobId, e);
        }
    }

    /**
     * Fails the round when the meta client returns a different number of partitions than the topic
     * has, for example 8 offsets for 10 partitions.
     */
    private void loadKafkaPartitionOffset() throws SQLException, BatchLoaderException {
        kafkaPartitionOffset = metaClient.getKafkaPartitionOffset(startTimeStr);
        if (kafkaPartitionOffset.size() != kafkaPartitionCount) {
            String errMsg = String.format(
                    "kafkaPartitionOffset.size[%d] != kafkaPartitionCount[%d]",
                    kafkaPartitionOffset.size(), kafkaPartitionCount);
            logger.error(errMsg);
            throw new BatchLoaderException(errMsg);
        }
    }

    /**
     * Builds the job from the shared configuration object, so every setting below overwrites the
     * value from the previous round and keys not set in this round keep their earlier values.
     * Batch mode adds reducers and a file output path; stream mode is map-only with one attempt
     * per map.
     */
    private Job createHadoopJob() throws IOException, InterruptedException {
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();
        Configuration jobConf = this.configuration;
        // Simplified clusters run the job with the local framework, allowing one local map slot
        // per partition, and support only stream mode.
        if (globalConfigInfo.getSimplifiedCluster()) {
            if (isBatchMode()) {
                logger.error("Enabled batch mode, but in simplified cluster.");
                throw new IOException("Enabled batch mode, but in simplified cluster.");
            }
            jobConf.set("mapreduce.jobtracker.address", "local");
            jobConf.set("mapreduce.framework.name", "local");
            jobConf.setInt("mapreduce.local.map.tasks.maximum", kafkaPartitionCount);
        }
        jobConf.set("DEFAULT_TIME_ZONE_ID", getDefaultTimeZoneId());

        // 将 batch loader 中的 Kafka 消费配置应用到 kafkaConfigInfo 上
        Map<String, Object> consumerProps = kafkaConfigInfo.getExtraConsumerProperties();
        consumerProps.put("max.poll.records", batchLoaderConfigInfo.getKafkaConsumerMaxFlushCount().intValue());
        consumerProps.put("auto.offset.reset", batchLoaderConfigInfo.getKafkaAutoOffsetResetStrategy());
        consumerProps.put("max.partition.fetch.bytes", batchLoaderConfigInfo.getKafkaRequestFetchSize());
        kafkaConfigInfo.setExtraConsumerProperties(consumerProps);

        logger.debug("kafkaConfigInfo: {}", kafkaConfigInfo);

        jobConf.set("kafka.config.info", kafkaConfigInfo.toJsonString());
        jobConf.set("kafka.topic.name", kafkaTopicName);
        HadoopJobConfUtil.initKafkaConsumerJobConf(jobConf, batchLoaderConfigInfo);
        SensorsAnalyticsUtils.setPropertiesToHadoopJobConf(jobConf);

        jobConf.set("startTimeStr", startTimeStr);
        jobConf.setLong("maxFlushMessageCount", batchLoaderConfigInfo.getKafkaConsumerMaxFlushCount());
        jobConf.setLong("flushIntervalSecond", batchLoaderConfigInfo.getKafkaConsumerMaxFlushIntervalSec());
        jobConf.set("SENSORS_ANALYTICS_HOME", saHome);
        jobConf.set("outputParentPath", outputParentPath);
        jobConf.setInt("tableLockedTimeout", batchLoaderConfigInfo.getTableLockedTimeoutSec());
        jobConf.setInt("profileLRUCacheSize", batchLoaderConfigInfo.getProfileLRUCacheSize());
        jobConf.set("kudu.master.address", kuduConfigInfo.getMasterAddress());
        jobConf.setInt("tableCompleteTimeout", batchLoaderConfigInfo.getTableCompletedTimeoutSec());
        jobConf.setInt("sleepTimeInterval", batchLoaderConfigInfo.getTableCompleteIntervalSec());
        jobConf.setInt("updatePartitionTimeSec", batchLoaderConfigInfo.getUpdatePartitionTimeSec());

        // single application master attempt
        jobConf.set("mapreduce.am.max-attempts", "1");

        jobConf.setBoolean("hasScriptFile", ScriptSupport.isHasScriptFile());
        jobConf.set("scriptContent", ScriptSupport.getScriptContent());
        jobConf.setLong("wosTableMaxCount", batchLoaderConfigInfo.getWosTableMaxCount());
        jobConf.setBoolean("simplifiedCluster", globalConfigInfo.getSimplifiedCluster());
        jobConf.setInt("maxAppendValueCount", batchLoaderConfigInfo.getMaxAppendValueCount());

        // Each partition i gets two splits: split i reads from the stored offset up to endOffset,
        // and split partitionCount + i starts at that endOffset with -1 as its end. With 4
        // partitions, offset 1000, a max of 500 records and a latest offset of 5000, split 1 is
        // 1000 to 1500 and split 5 starts at 1500.
        if (enableDoubleMapper) {
            jobConf.setBoolean("enableDoubleMapperInBatch", true);
            jobConf.setInt("kafka.partitions.count", kafkaPartitionCount * 2);
            for (int i = 0; i < kafkaPartitionCount; ++i) {
                jobConf.setLong(String.format("kafka.partitions.%d.offset", i), kafkaPartitionOffset.get(i));
                String endOffsetConf = String.format("kafka.partitions.%d.endOffset", i);
                Long endOffset = getPartitionEndOffset(i);
                jobConf.setLong(endOffsetConf, endOffset);

                jobConf.setLong(
                        String.format("kafka.partitions.%d.offset", kafkaPartitionCount + i),
                        endOffset
                );
                jobConf.setLong(
                        String.format("kafka.partitions.%d.endOffset", kafkaPartitionCount + i),
                        -1
                );
            }
        } else {
            jobConf.setBoolean("enableDoubleMapperInBatch", false);
            jobConf.setInt("kafka.partitions.count", kafkaPartitionCount);
            for (int i = 0; i < kafkaPartitionCount; ++i) {
                jobConf.setLong(String.format("kafka.partitions.%d.offset", i), kafkaPartitionOffset.get(i));
            }
        }

        jobConf.set("loaderMode", batchLoaderConfigInfo.getLoaderMode());
        jobConf.setInt("kafkaConsumerBatchMapperMaxRecords",
                batchLoaderConfigInfo.getKafkaConsumerBatchMapperMaxRecords());

        // Add configurable data source settings
        jobConf.setLong("dataSourceWriteIntervalMs",
                     batchLoaderConfigInfo.getDataSourceWriteIntervalMs());
        jobConf.setLong("dataSourceNginxTimeIntervalMs",
                     batchLoaderConfigInfo.getDataSourceNginxTimeIntervalMs());
        jobConf.set("dataSourceKuduMasterAddr",
                     kuduConfigInfo.getTrackStatisticKuduMasterAddress());
        jobConf.set("dataSourceKuduTableName",
                     kuduConfigInfo.getTrackStatisticKuduTableName());
        jobConf.setInt("dataSourceDetailRecordPerLib",
                     batchLoaderConfigInfo.getDataSourceDetailRecordPerLib());

        // serialized locked kudu tables under "kudu.locked.tables" key
        jobConf.set("kudu.locked.tables", lockIngestingKuduTables());
        jobConf.setBoolean("enableSkipKafkaBadRecord", batchLoaderConfigInfo.getEnableSkipKafkaBadRecord());
        jobConf.setBoolean("enableSkipNotExistProperty", batchLoaderConfigInfo.getEnableSkipNotExistProperty());

        // File size, split size and column wait settings are read only by the batch pipeline.
        if (isBatchMode()) {
            jobConf.setLong("parquet.file.max.size",
                    batchLoaderConfigInfo.getEventMergerMinSize());
            jobConf.setInt("partition.split.size",
                    batchLoaderConfigInfo.getParquetConverterPartitionSplitSize());
            jobConf.setInt("db.columns.completed.waiting.time",
                    batchLoaderConfigInfo.getWaitDbColumnsCompletedTime());
        }

        // hadoop job
        Job job = Job.getInstance(jobConf);
        final String mode = batchLoaderConfigInfo.getLoaderMode();
        String name = String.format("KafkaConsumer-%s-%s", mode, startTimeStr);
        job.setJobName(name);
        // Speculative map execution is off, so each map split is consumed by at most one running
        // attempt at a time.
        job.setPriority(JobPriority.VERY_HIGH);
        job.setMapSpeculativeExecution(false);
        job.setJarByClass(KafkaConsumerLauncher.class);

        // in/out format
        job.setInputFormatClass(KafkaConsumerInputFormat.class);

        if (isBatchMode()) {
            job.setMapperClass(KafkaConsumerBatchMapper.class);
            job.setReducerClass(KafkaConsumerBatchReducer.class);

            job.setPartitionerClass(ParquetConverterPartitioner.class);
            job.setGroupingComparatorClass(ParquetConverterGroupComparator.class);
            job.setSortComparatorClass(ParquetConverterKeyComparator.class);

            job.setMapOutputKeyClass(ParquetConverterKey.class);
            job.setMapOutputValueClass(BytesWritable.class);

            // Reducer count and output directory depend on enableDoubleMapper and startTimeStr,
            // which must already be set for this round.
            job.setNumReduceTasks(calcReduceTaskCount());

            FileOutputFormat.setOutputPath(job, new Path(buildOutputPath(name)));
        } else {    // stream mode
            // Stream jobs get a single map attempt, so a failed task is not retried inside the
            // job; completion is then handled by handleJobCompletion.
            job.setMaxMapAttempts(1);
            job.setMapperClass(KafkaConsumerStreamMapper.class);
            job.setNumReduceTasks(0);
            job.setOutputFormatClass(NullOutputFormat.class);
        }

        // configure kudu access for the job
        KerberosUtils.setHadoopConfWithKuduAccess(kuduConfigInfo.getMasterAddress(), job);
        return job;
    }

    /**
     * Asks the meta client for the ingesting Kudu tables and serialises them for the job. Any
     * failure is wrapped in an InterruptedException, which propagates out of submitHadoopJob.
     */
    private String lockIngestingKuduTables() throws InterruptedException {
        Map ingestingTableInfos;
        try {
            ingestingTableInfos = metaClient.getAndLockIngestingKuduTables(kafkaPartitionCount);
        } catch (Exception e) {
            logger.error("failed to get locked kudu tables.", e);
            throw new InterruptedException("failed to get locked kudu tables");
        }
        return PhysicalTableBeanSerdes.serializeToString(ingestingTableInfos);
    }

    /**
     * Stops the job in three steps and never throws; errors are logged. If the path still exists
     * or the existence check fails, existsZk stays true, the wait loop is skipped and the job is
     * killed at once; otherwise the job gets up to 20 seconds, checked once per second, to finish
     * by itself.
     */
    private void stopKafkaConsumer() {

        // 1. delete zk path.
        try {
            if (zookeeperClient.checkExists(zkPath)) {
                zookeeperClient.deletePath(zkPath);
            }
        } catch (Exception e) {
            logger.error("delete path {} failed.", zkPath, e);
        }

        // 2. check zk path exists
        boolean existsZk = true;
        try {
            existsZk = zookeeperClient.checkExists(zkPath);
        } catch (Exception e) {
            logger.error("check path {} failed.", zkPath, e);
        }

        // 3. kill hadoop job after WAIT_TIME_BEFORE_KILL.
        long startMillis = System.currentTimeMillis();

        // loop for job to finish
        boolean jobFinish = false;
        while (!existsZk && System.currentTimeMillis() - startMillis < WAIT_TIME_BEFORE_KILL) {
            logger.info("waiting hadoop job to exit...");
            try {
                if (isHadoopJobComplete()) {
                    jobFinish = true;
                    break;
                }
            } catch (IOException e) {
                logger.error("wait hadoop job failed.", e);
            }

            Timer.sleepSec(1);
        }

        // job not finish in time, kill it
        if (!jobFinish) {
            logger.info("hadoop job not exit in time, kill it.");
            try {
                killHadoopJob();
            } catch (IOException e) {
                logger.error("kill hadoop job failed.", e);
            }
        }
    }

    /**
     * Does nothing when no job exists or it has already completed; the kill request is sent
     * without waiting for the job to end.
     */
    private void killHadoopJob() throws IOException {
        logger.info("start to kill hadoop job.");
        if (hadoopJob != null && !hadoopJob.isComplete()) {
            hadoopJob.killJob();
        }
    }

    /**
     * Only the case-insensitive value batch selects batch mode; every other loader mode is treated
     * as stream mode.
     */
    private boolean isBatchMode() {
        return batchLoaderConfigInfo.getLoaderMode().equalsIgnoreCase("batch");
    }

    /**
     * Throws instead of returning false, so monitoring or stopping before any job has been
     * submitted fails loudly.
     */
    private boolean isHadoopJobComplete() throws IOException {
        if (hadoopJob == null) {
            logger.error(NO_JOB_ERROR);
            throw new IOException(NO_JOB_ERROR);
        }
        return hadoopJob.isComplete();
    }

    /**
     * Replaces hadoopJob with the new job; the previous round's Job object is no longer referenced
     * by this class.
     */
    private void submitHadoopJob() throws InterruptedException, ClassNotFoundException, IOException {
        hadoopJob = createHadoopJob();
        hadoopJob.submit();
        String jobId = hadoopJob.getJobID().toString();
        logger.info("Submit hadoop job {}, trackingURL: {}", jobId, hadoopJob.getTrackingURL());
    }

    /**
     * Returns the exclusive-looking cap begin + maxRecords only when it lies strictly below the
     * latest offset, else -1. With begin 1000 and max 500, a latest offset of 1500 gives -1 and
     * 1501 gives 1500. A failed leader lookup also returns -1.
     */
    private Long getPartitionEndOffset(int partId) {
        PartitionInfo partitionInfo = consumerClient.findLeader(kafkaTopicName, partId);
        if (null == partitionInfo) {
            logger.error("get metadata from kafka fail");
            return -1L;
        }

        String leaderHost = partitionInfo.leader().host();
        int leaderPort = partitionInfo.leader().port();
        // A new consumer is created on the partition leader for every call, with a 60 000 ms
        // argument, and used at once for the latest-offset query.
        consumerClient.createKafkaConsumer(leaderHost, leaderPort, null, 60 * 1000);

        long endOffset = KafkaConsumerClient.getOffsetLatest(consumerClient.getConsumer(), kafkaTopicName, partId);
        long beginOffset = kafkaPartitionOffset.get(partId);

        if (beginOffset + batchLoaderConfigInfo.getKafkaConsumerBatchMapperMaxRecords() >= endOffset) {
            return -1L;
        } else {
            return beginOffset + batchLoaderConfigInfo.getKafkaConsumerBatchMapperMaxRecords();
        }
    }

    /**
     * Integer division plus one: 10 partitions doubled to 20, 100 000 max records and 500 000 per
     * reduce gives 2 000 000 / 500 000 + 1 = 5 reducers. A configured split count of zero makes
     * the division throw ArithmeticException.
     */
    private Integer calcReduceTaskCount() {
        Integer partitionCount = enableDoubleMapper ? kafkaPartitionCount * 2 : kafkaPartitionCount;
        Integer maxRecords = batchLoaderConfigInfo.getKafkaConsumerBatchMapperMaxRecords();
        Integer batchSplitCountPerReduce = batchLoaderConfigInfo.getKafkaConsumerBatchSplitCountPerReduce();
        Integer taskCount = (partitionCount * maxRecords / batchSplitCountPerReduce) + 1;
        return taskCount;
    }

    /**
     * Same null rule as isHadoopJobComplete; only meaningful after the job has completed.
     */
    private boolean isHadoopJobSuccessful() throws IOException {
        if (hadoopJob == null) {
            logger.error(NO_JOB_ERROR);
            throw new IOException(NO_JOB_ERROR);
        }
        return hadoopJob.isSuccessful();
    }

    private String buildOutputPath(String subDir) {
        return String.format("%s/%s", outputParentPath, subDir);
    }

    /**
     * Logs the job's id, tracking URL and state, records the id for diagnoseJob and logs each
     * counter name in the Debug group as a failed attempt. With no job it only logs and returns.
     */
    private void reportFailedJob() throws IOException, InterruptedException {
        if (hadoopJob == null) {
            logger.info(NO_JOB_ERROR);
            return;
        }

        logger.info("hadoop job id: {}", hadoopJob.getJobID());
        logger.info("Tracking url: {}", hadoopJob.getTrackingURL());
        logger.info("Job status: {}", hadoopJob.getJobState());
        FailedJobRecorder.setLastFailedKafkaConsumerJobId(hadoopJob.getJobID().toString());

        CounterGroup debugCounterGroup = hadoopJob.getCounters().getGroup("Debug");
        for (Counter counter : debugCounterGroup) {
            logger.warn("Failed attempt: {}", counter.getName());
        }
    }

    /**
     * Sleeps that end early once shutdown begins, used for the long pause between caught-up batch
     * rounds.
     */
    static class InterruptibleSleeper {
        private InterruptibleSleeper() {
        }

        /**
         * 使用 Poll 的方式在 Kafka Consumer 等待期间快速检查 shutdown 状态
         * @param seconds 等待的秒数
         */
        public static void sleepSec(Integer seconds) {
            // Zero or negative values return at once. Shutdown is checked only after each
            // one-second sleep, so at least one second passes; with seconds = 3 and no shutdown
            // the loop sleeps three times, stopping when the counter reaches 3.
            if (seconds <= 0) {
                return;
            }

            Integer sleptSeconds = 0;
            do {
                Timer.sleepSec(1);
            } while (!Terminator.isShutdownBegan() && ++sleptSeconds < seconds);
        }
    }
}
