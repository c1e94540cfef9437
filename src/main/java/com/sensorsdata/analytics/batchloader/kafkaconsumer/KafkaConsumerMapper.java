/*
 * Consumes one Kafka partition inside a Hadoop map task and hands each record to subclass hooks
 * for output and flushing. setup reads the job configuration and builds the Kafka consumer client,
 * meta client, ZooKeeper watch, script engine and event bucket cache. map then resolves a start
 * offset and reads records in a loop; each record goes through the script engine and JSON parsing,
 * records of unknown projects are dropped, and the rest are routed by type to outputAsEvent and
 * outputAsProfile. When a message-count or time threshold is reached it calls
 * flushAndUpdateProgress with the offset range since the previous flush, then may pause while
 * ingesting tables are too large. In batch mode the loop ends at a record cap or the partition
 * end; otherwise it runs, throttled, until shutdown begins or an error stops it, and doExit runs
 * afterwards.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.IngestingCheckImpl;
import com.sensorsdata.analytics.batchloader.script.ScriptEngineWrapper;
import com.sensorsdata.analytics.batchloader.script.ScriptSupport;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.KafkaConsumerClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.PartitionInfo;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.exc.InvalidFormatException;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public abstract class KafkaConsumerMapper<K, V> extends Mapper<IntWritable, LongWritable, K, V> {
    /**
     * Filled from the abstract getLogger() at the start of setup, so no method may log before
     * setup runs.
     */
    private Logger logger;
    //拉取kafka的最小间隔
    private static final long FETCH_KAFKA_MIN_INTERVAL_MILL = 2000;
    //kafka连续出错次数，超过10次退出
    private static final int KAFKA_EXCEPTION_RETRY_COUNT = 10;
    //同步元数据周期
    private static final int SYNC_METADATA_INTERVAL_SEC = 25;
    /**
     * Owns the single live Kafka consumer; it is closed and rebuilt against a new leader when a
     * read fails.
     */
    private KafkaConsumerClient consumerClient;
    /**
     * Set from the input split in setup, then overwritten by the map key; with the double mapper
     * the upper half is folded down, so two mappers read the same real partition.
     */
    protected int kafkaPartition = -1;
    private String startTimeStr;
    private String kafkaTopicName;
    /**
     * Holds the resolved start offset of the current map run, stays -1 until map gets past the
     * negative-offset check.
     */
    protected long kafkaStartOffset = -1;
    /**
     * Set when the read loop ends; only the batch mapper records it.
     */
    protected long kafkaEndOffset = -1;
    protected BatchLoaderMetaClient metaClient;
    //每个project+event对应的bucket id
    private ProjectMapContainer<String, Integer> eventBucketMap;
    // flush message count and time interval
    private long maxFlushMessageCount;
    /**
     * Seconds since lastFlushTime after which a flush happens even if fewer than
     * maxFlushMessageCount records were buffered.
     */
    private long flushIntervalSeconds;
    /**
     * Start of the current flush window; reset to the time after each flush and also used as the
     * base of the QPS figure.
     */
    private Date lastFlushTime;
    /**
     * Created in setup, used by exitInternal to delete zkNode and closed in cleanup.
     */
    protected ZookeeperClient zookeeperClient;
    protected String zkNode;
    //所有项目的projectId
    private Set<Integer> allProjectIds;
    //kafka数据损坏时是否跳过
    private boolean enableSkipKafkaBadRecord;

    /**
     * True only when both the job tracker address and the framework name are "local"; cleanup then
     * keeps the meta connection pool alive.
     */
    private boolean isLocalJob;
    /**
     * Cleared by map when the start offset is negative, or for an upper-half mapper in double
     * mapper mode.
     */
    protected boolean needRecordStartOffsetCounter = true;
    /**
     * Cleared by map when the start offset is negative, or for a lower-half mapper whose partition
     * has a configured endOffset.
     */
    protected boolean needRecordEndOffsetCounter = true;

    /**
     * Turned on for lower-half mappers in double mapper mode; resolveStartOffset then demands that
     * the job offset equals the meta offset.
     */
    private boolean offsetEqualCheck = false;
    /**
     * Turned on for upper-half mappers in double mapper mode; resolveStartOffset then demands that
     * the job offset is strictly above the meta offset.
     */
    private boolean offsetGreaterCheck = false;
    private ScriptEngineWrapper scriptEngineWrapper;
    /**
     * Multiplied by the pause factor in waitForIngestingTables to get the table size that pauses
     * loading.
     */
    private long wosTableMaxCount;
    /**
     * When true, map skips waitForIngestingTables after a flush.
     */
    private boolean simplifiedCluster;
    /**
     * Half the configured partition count; only assigned and only read when enableDoubleMapper is
     * true, so it stays null otherwise.
     */
    private Integer kafkaPartitionCount;
    private boolean enableDoubleMapper = false;
    /**
     * Gates how often isKnownProjectId may reload project ids from meta, using the 25-second sync
     * period.
     */
    private Timer timer;

    /**
     * 发现zk node不存在时，停止
     */
    private class StopWatcher implements Watcher {
        /**
         * Registered on zkNode in setup; every event is logged, but only a NodeDeleted event
         * starts the shutdown phase that the read loop and waitForIngestingTables poll.
         */
        @Override
        public void process(WatchedEvent event) {
            logger.info("node changed for watcher: {}", event);
            if (event.getType().equals(Watcher.Event.EventType.NodeDeleted)) {
                Terminator.beginShutdownPhase("ZK node has been deleted.");
            }
        }
    }

    /**
     * Fatal failures while setting the time zone, logging in with Kerberos, starting the meta pool
     * or client, or loading project ids end the JVM with System.exit(1); ZooKeeper, script and
     * bucket map failures are thrown as IOException instead.
     */
    @Override
    protected void setup(Context context) throws IOException {
        logger = getLogger();

        logger.info("begin setup");
        Configuration configuration = context.getConfiguration();
        startTimeStr = configuration.get("startTimeStr");
        kafkaTopicName = configuration.get("kafka.topic.name");

        //flush from the buffer to the files when 4096 messages received or 300 seconds passed by default
        maxFlushMessageCount = configuration.getLong("maxFlushMessageCount", 1024 * 4);
        // Defaults give a flush at 4096 buffered messages or after 300 seconds, whichever comes
        // first.
        flushIntervalSeconds = configuration.getLong("flushIntervalSecond", 300);

        String configInfoString = configuration.get("kafka.config.info");
        KafkaConfigInfo kafkaConfigInfo = KafkaConfigInfo.fromJsonString(configInfoString);
        consumerClient = new KafkaConsumerClient(kafkaConfigInfo);
        enableSkipKafkaBadRecord = configuration.getBoolean("enableSkipKafkaBadRecord", false);

        String jobTracker = configuration.get("mapreduce.jobtracker.address");
        String frameWorkName = configuration.get("mapreduce.framework.name");

        // Both values must be "local"; a local framework with a remote job tracker still counts as
        // a cluster job.
        isLocalJob = "local".equals(jobTracker) && "local".equals(frameWorkName);

        lastFlushTime = new Date();

        wosTableMaxCount = configuration.getLong("wosTableMaxCount", 1);
        simplifiedCluster = configuration.getBoolean("simplifiedCluster", false);

        // The split must be a KafkaInputSplit, otherwise the cast throws ClassCastException.
        kafkaPartition = ((KafkaConsumerInputFormat.KafkaInputSplit) context.getInputSplit()).getPartition();

        enableDoubleMapper = configuration.getBoolean("enableDoubleMapperInBatch", false);
        if (enableDoubleMapper) {
            // Example: kafka.partitions.count 8 gives 4, so split partition 6 is folded to 2 and
            // partition 3 stays 3; a missing count gives 0, and then every partition number is
            // reduced by 0.
            kafkaPartitionCount = configuration.getInt("kafka.partitions.count", 0) / 2;
            if (kafkaPartition >= kafkaPartitionCount) {
                kafkaPartition -= kafkaPartitionCount;
            }
        }

        String defaultTimeZoneID = configuration.get("DEFAULT_TIME_ZONE_ID");
        try {
            DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimeZoneID);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            System.exit(1);
        }


        // copy properties from configuration，such as custom config
        SensorsAnalyticsUtils.getPropertiesFromHadoopJobConf(context.getConfiguration());

        // 先登录
        try {
            // Login happens before the meta pool, meta client and ZooKeeper client are created
            // below.
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            logger.error("fail to init kerberos.", e);
            System.exit(1);
        }

        try {
            MetaConnectionPool.init();
        } catch (Exception e) {
            logger.error("fail to init meta connection pool.", e);
            System.exit(1);
        }

        //create the meta client
        try {
            metaClient = new BatchLoaderMetaClient();
        } catch (Exception e) {
            logger.error("Initialize meta client failed.", e);
            System.exit(1);
        }

        try {
            allProjectIds = metaClient.getAllProjectIds();
        } catch (SQLException e) {
            logger.error("get all project id failed.", e);
            System.exit(1);
        }

        // create zk watcher and add callback
        try {
            zookeeperClient = new ZookeeperClient();
            zkNode = ZookeeperClient.getPath(zookeeperClient.getZookeeperRootPath(), "KafkaConsumer");
            // A missing node only starts the shutdown phase; setup still continues, and the read
            // loop stops after its first pass.
            if (!zookeeperClient.checkExists(zkNode, new StopWatcher())) {
                logger.error("The path is not exist. [path = {}]", zkNode);
                Terminator.beginShutdownPhase("The path is not exist. [path = " + zkNode + "]");
            }
        } catch (Exception e) {
            logger.error("add zookeeper client watcher failed.", e);
            throw new IOException("init zk client failed.", e);
        }

        // init script
        ScriptSupport.initInKafkaConsumerMapper(configuration.getBoolean("hasScriptFile", false),
            configuration.get("scriptContent", ""));

        scriptEngineWrapper = new ScriptEngineWrapper();
        try {
            // The engine is initialised with the partition number taken from the split, before map
            // replaces it with the key.
            scriptEngineWrapper.init(kafkaPartition);
        } catch (ScriptException e) {
            logger.error("script engine init failed.", e);
            throw new IOException("script engine init failed", e);
        }

        // init event bucket map
        eventBucketMap = loadEventBucketMap();
        // The timer is created last, so the first reload window starts at the end of setup.
        timer = new Timer(SYNC_METADATA_INTERVAL_SEC);
    }

    /**
     * Errors while releasing resources are only logged, so cleanup never fails the task; the pool
     * is destroyed only for non-local jobs that got as far as building the meta client.
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        try {
            if (metaClient != null && !isLocalJob) {
                MetaConnectionPool.destroy();
            }
        } catch (Exception e) {
            logger.warn("fail to close meta client", e);
        }

        if (zookeeperClient != null) {
            try {
                zookeeperClient.close();
            } catch (Exception e) {
                logger.warn("close zookeeper client failed.", e);
            }
        }
    }

    //从数据库中获取project+event的bucket id
    private ProjectMapContainer<String,Integer> loadEventBucketMap() throws IOException {
        // Turns both a lookup exception and a null result into IOException, so callers never
        // receive a null map.
        ProjectMapContainer<String,Integer> eventBucketMap;
        try {
            eventBucketMap = metaClient.getEventBucketMap();
        }
        catch (Exception e) {
            logger.error("get event bucket map from mysql error.", e);
            throw new IOException("get event bucket map failed.", e);
        }
        if (eventBucketMap == null) {
            throw new IOException("get event bucket map null error");
        }
        return eventBucketMap;
    }

    /**
     * A cache miss triggers a full reload before the second lookup; a pair that is still unknown
     * throws, and every later lookup of it reloads again.
     */
    protected Integer getBucketId(int projectId, String eventName) throws IOException {
        //如果缓存中没有，重新获取一遍
        if (eventBucketMap.get(projectId, eventName) == null) {
            eventBucketMap = loadEventBucketMap();
        }
        Integer bucketId = eventBucketMap.get(projectId, eventName);
        if (bucketId == null) {
            String err = String.format("Can't find event bucket id by project %d, event %s", projectId, eventName);
            logger.error(err);
            throw new IOException(err);
        }
        return bucketId;
    }

    protected abstract Logger getLogger();

    /**
     * Decides whether the read loop stops at a record cap or the partition end (batch) or keeps
     * running with a throttle.
     */
    protected abstract boolean isBatchMode();

    /**
     * The port always comes from the partition info found at start, even when leaderHost is a
     * newly found leader; 60000 is passed as the last argument of the client factory.
     */
    private void startConsumer(PartitionInfo partitionInfo, String leaderHost) {
        logger.info("Kafka consumer starts: topic={}, partition={}, leaderHost={}, leaderPort={}",
                kafkaTopicName, kafkaPartition, leaderHost, partitionInfo.leader().port());
        consumerClient.createKafkaConsumer(leaderHost, partitionInfo.leader().port(), null, 60000);
    }

    /**
     * Default does nothing; subclasses override it to write events.
     */
    protected void outputAsEvent(KafkaData kafkaData, Context context) throws IOException {}

    protected void outputAsProfile(KafkaData kafkaData) throws IOException {}

    /**
     * The event is written with the full record, and the profile receives a copy without
     * properties.
     */
    private void outputAsEventAndProfile(KafkaData kafkaData, Context context) throws IOException {
        outputAsEvent(kafkaData, context);
        outputAsProfile(KafkaData.copyWithoutProperties(kafkaData));
    }

    /**
     * Checked only after a whole poll batch has been processed, so msgCount can go past the cap by
     * up to one batch.
     */
    protected abstract int getKafkaConsumerBatchMapperMaxRecords();

    /**
     * Taken before each flush and passed to waitForIngestingTables after it.
     */
    protected abstract Set<Integer> getWaitingCheckProjectIds();

    /**
     * Called with the post-flush time after each flush and any ingest wait.
     */
    protected abstract void checkPropertyCacheInvalidation(Date currentDate) throws IOException;

    /**
     * Called once for each record that was routed to an output hook.
     */
    protected abstract void trackDataSource(KafkaData kafkaData) throws IOException;

    /**
     * Tries plain deserialisation first; only an InvalidFormatException triggers the tree-based
     * retry, and any other read error is passed to the caller.
     */
    public KafkaData parseData(String strData) throws IOException {
        // _track_id 不是long 类型时需要兼容处理
        KafkaData kafkaData;
        try {
            kafkaData = KafkaData.deserializeFromJson(strData);
        } catch (InvalidFormatException e) {
            // Re-reads the raw text as a tree so a bad _track_id can be patched before conversion.
            JsonNode jsonNode = Constants.KAFKA_DATA_OBJECT_MAPPER.readTree(strData);
            // 修改json，设置_track_id为long型
            String trackIdKey = "_track_id";
            // Example: "_track_id":"abc" fails Long.valueOf and is replaced by -3;
            // "_track_id":"42" parses and is left as it is.
            long defaultTrackId = -3;
            if (jsonNode.has(trackIdKey)) {
                String trackIdVal = jsonNode.get(trackIdKey).asText();
                try {
                    Long.valueOf(trackIdVal);
                } catch (NumberFormatException e1) {
                    logger.warn("bad number format _track_id: {}", trackIdVal);
                    ((ObjectNode)jsonNode).remove(trackIdKey);
                    ((ObjectNode)jsonNode).put(trackIdKey, defaultTrackId);
                }
            }
            // Converts the patched tree; if _track_id was valid, the original format error can
            // come back from this call.
            kafkaData = Constants.KAFKA_DATA_OBJECT_MAPPER.convertValue(jsonNode, KafkaData.class);
        }

        return kafkaData;
    }

    // 返回开始位置，参数表示期望的起始位置，如果期望值小于等于0，返回最早的位置
    private long resolveStartOffset(long expectedStartOffset) throws IOException {
        // Gives the offset the consumer is assigned to; map only calls it with a non-negative
        // offset, so 0 means the earliest available offset.
        long startOffset = expectedStartOffset;

        if (expectedStartOffset <= 0) {
            startOffset = KafkaConsumerClient.getOffsetEarliest(consumerClient.getConsumer(), kafkaTopicName, kafkaPartition);
            logger.info("After found startOffset={}", startOffset);
        } else {
            // 从meta获取当前时间之前的最后一个位置
            String queryDt = DateFormat.SHORT_DATETIME_FORMAT.format(new Date().getTime());
            long metaOffset;
            try {
                Map<Integer, Long> offsetMap = metaClient.getKafkaPartitionOffset(queryDt);
                metaOffset = offsetMap.get(kafkaPartition);
            } catch (SQLException e) {
                logger.error("failed to get start offset from meta.");
                throw new IOException("failed to get start offset", e);
            }

            // Example: job offset 500 with meta offset 500 passes the equality check but fails the
            // greater check, which needs 501 or more.
            if (offsetEqualCheck && expectedStartOffset != metaOffset) {
                logger.error("get start offset from meta not equals to job config. meta: {}, job config: {}",
                        metaOffset, expectedStartOffset);
                throw new IOException("get start offset from meta not equals to job config.");
            }

            if (offsetGreaterCheck && expectedStartOffset <= metaOffset) {
                logger.error("get start offset from meta greater equal to job config. meta: {}, job config: {}",
                        metaOffset, expectedStartOffset);
                throw new IOException("get start offset from meta greater equal to job config.");
            }
        }

        // On the positive path the job offset is returned unchanged; meta is used only to validate
        // it.
        return startOffset;
    }

    /**
     * Runs one consumption pass for the partition given by the key and start offset given by the
     * value, then calls doExit unless the start offset was negative.
     */
    @Override
    public void map(IntWritable key, LongWritable value, Context context)
            throws IOException {
        logger.info("begin mapper");
        // Replaces the partition from setup with the raw key, which is folded again below in
        // double mapper mode.
        kafkaPartition = key.get();
        long startOffset = value.get();
        logger.info("kafkaTopicName={}, kafkaPartition={}, startOffset={}", kafkaTopicName, kafkaPartition, startOffset);

        Configuration configuration = context.getConfiguration();
        if (startOffset < 0) {
            // In batch double mapper mode a negative offset means nothing to do; in any other case
            // the ZooKeeper node is removed through exitInternal.
            if (isBatchMode() && enableDoubleMapper) {
                // 双Mapper模式下startOffset为-1时直接返回
            } else {
                logger.error("Must not enter here. kafka offset is -1 in batch mode");
                exitInternal(context);
            }

            // Both flags are cleared and map returns early, so doExit is not called for this run.
            needRecordStartOffsetCounter = false;
            needRecordEndOffsetCounter = false;
            return;
        } else {
            long nextEndOffset = -1;
            if (enableDoubleMapper) {
                // The endOffset key uses the unfolded partition number, so it is read before the
                // fold below.
                nextEndOffset = configuration.getLong(String.format("kafka.partitions.%d.endOffset", kafkaPartition), -1);
                // Example: with 8 partitions (count 4), key 5 folds to 1 and uses the greater
                // check; key 1 uses the equality check.
                if (kafkaPartition >= kafkaPartitionCount) {
                    kafkaPartition -= kafkaPartitionCount;

                    offsetGreaterCheck = true;
                    needRecordStartOffsetCounter = false;
                } else {
                    offsetEqualCheck = true;
                    if (nextEndOffset >= 0) {
                        needRecordEndOffsetCounter = false;
                    }
                }
            }

            PartitionInfo partitionInfo = consumerClient.findLeader(kafkaTopicName, kafkaPartition);
            // No leader info ends the JVM with exit code -1.
            if (partitionInfo == null) {
                logger.error("get metadata from kafka fail");
                System.exit(-1);
            }
            startConsumer(partitionInfo, partitionInfo.leader().host());

            long jobStartOffset = resolveStartOffset(startOffset);
            kafkaStartOffset = jobStartOffset;

            // Latest offset at the start of the run; it stays fixed, so batch mode stops at the
            // smaller of this and nextEndOffset.
            long endOffset = KafkaConsumerClient.getOffsetLatest(consumerClient.getConsumer(), kafkaTopicName, kafkaPartition);
            if (nextEndOffset < 0) {
                nextEndOffset = endOffset;
            }

            logger.info(String.format("start mapper. [kafkaTopicName='%s', startTimeStr=%s kafkaPartition=%d, startOffset=%d, endOffset=%d]",
                    kafkaTopicName, startTimeStr, kafkaPartition, jobStartOffset, nextEndOffset));

            // Next offset to read; after a poll it points just past the last parsed or dropped
            // record.
            long currOffset = jobStartOffset;
            // Start of the range not flushed yet; it moves to currOffset only after a flush
            // succeeds.
            long rollingBackStart = currOffset;
            int flushBufferSize = 0;
            int errorCount = 0;
            int msgCount = 0;

            consumerClient.assignPartitionAndOffset(kafkaTopicName, kafkaPartition, currOffset);
            while (true) {
                long beginMills = System.currentTimeMillis();
                boolean stopAtBadRecord = false;
                ConsumerRecords records = null;

                // 处理kafka中的数据
                try {
                    // Poll with an argument of 1000; an empty result is a normal, non-null batch.
                    records = consumerClient.readRecords(1000);
                } catch (Exception e) {
                    logger.error("Read records from kafka failed: ", e);
                    errorCount += 1;
                    if (errorCount < KAFKA_EXCEPTION_RETRY_COUNT) {
                        // The consumer is rebuilt against the new leader after a 10-second sleep
                        // and reassigned at currOffset, so reading resumes after the last handled
                        // record.
                        consumerClient.close();

                        String newHost = null;
                        try {
                            newHost = consumerClient.findNewLeader(partitionInfo.leader().host(), kafkaTopicName, kafkaPartition);
                        } catch (Exception e1) {
                            logger.error("fail to find new leader", e1);
                            break;
                        }

                        logger.warn("Going to sleep seconds and get an new consumer. retry count={}", errorCount);
                        Timer.sleepSec(10);
                        startConsumer(partitionInfo, newHost);
                        consumerClient.assignPartitionAndOffset(kafkaTopicName, kafkaPartition, currOffset);
                        continue;
                    }
                }
                // Reached after a good read or after the tenth straight failure; in the second
                // case records is null and the loop ends.
                errorCount = 0;
                if (null == records) {
                    logger.error("failed to get kafka records");
                    break;
                }

                Iterator<ConsumerRecord<String, String>> iterator = records.iterator();

                while (iterator.hasNext()) {
                    ConsumerRecord<String, String> record = iterator.next();

                    currOffset = record.offset();
                    KafkaData data = null;

                    // script 处理数据
                    String scriptData = null;
                    try {
                        String pre = new String(record.value().getBytes("UTF-8"), "UTF-8");
                        scriptData = scriptEngineWrapper.convertData(pre);
                        // A null from the script drops the record, counts it under
                        // SCRIPT/IGNORED_MSG and moves past it.
                        if (null == scriptData) {
                            context.getCounter("SCRIPT", "IGNORED_MSG").increment(1);
                            currOffset = record.offset() + 1;
                            continue;
                        }
                    } catch (ScriptException e) {
                        logger.error("script process msg:[{}] fail, currentOffset:{}, partition:{}"
                                , record.value(), currOffset, kafkaPartition, e);
                        // Script errors always stop the loop, whatever enableSkipKafkaBadRecord
                        // says.
                        stopAtBadRecord = true;
                        break;
                    }

                    // 解析数据
                    try {
                        data = parseData(scriptData);
                        // A negative project id is mapped to project 1.
                        if (data.getProjectId() < 0) {
                            // 兼容1.4的kafka数据
                            logger.warn("project id = -1, 1.4 kafka data.");
                            data.setProjectId(1);
                        }

                        // 保存来源在kafka中的offset与partition
                        data.setOffset(currOffset);
                        // Stores the folded partition number, not the raw key.
                        data.setPartitionId(kafkaPartition);
                    } catch (IOException e) {
                        logger.error("parse json String:[{}] fail, currentOffset:{}, partition:{}"
                                , record.value(), currOffset, kafkaPartition, e);
                        // Only parse errors can be skipped; the offset moves past the bad record
                        // and it is neither counted nor flushed.
                        if (enableSkipKafkaBadRecord) {
                            currOffset = record.offset() + 1;
                            continue;
                        }
                        stopAtBadRecord = true;
                        break;
                    }

                    // The offset moves past a record once it was parsed or dropped; a script or parse
                    // failure leaves currOffset on the failing record, so the flushed range and
                    // doExit never cover it.
                    currOffset = record.offset() + 1;

                    // Dropped records are counted per project id, do not count toward msgCount or
                    // the flush size, and their offset is already consumed.
                    if (!isKnownProjectId(data.getProjectId())) {
                        context.getCounter("PROJECT", String.format("PROJECT_%d_DELETED", data.getProjectId())).increment(1);
                        continue;
                    }

                    String type = data.getType();
                    // A missing login flag is treated as false.
                    Boolean isLogin = false;
                    if (data.getIsLoginId() != null) {
                        isLogin = data.getIsLoginId();
                    }
                    switch (type) {
                        case "track":
                            if (isLogin) {
                                // 当作track_signup处理
                                outputAsEventAndProfile(data, context);
                            } else {
                                outputAsEvent(data, context);
                            }
                            break;
                        case "track_signup":
                            outputAsEventAndProfile(data, context);
                            break;
                        case "profile_set":
                        case "profile_set_once":
                        case "profile_increment":
                        case "profile_delete":
                        case "profile_append":
                        case "profile_unset":
                            outputAsProfile(data);
                            break;
                        // Unknown types are logged and skipped without counting toward msgCount or
                        // the flush size.
                        default:
                            logger.warn("unknown type for kafka data: {}", data.toJsonString());
                            continue;
                    }

                    msgCount += 1;

                    // 统计
                    trackDataSource(data);

                    flushBufferSize++;
                }

                // A stop on a bad record leaves the loop before the flush check below.
                if (stopAtBadRecord) {
                    break;
                }

                Date nowTime = new Date();

                // 达到条数或时间间隔时刷新缓存
                long intervalSeconds = DateTimeUtil.getDateDiff(lastFlushTime, nowTime, TimeUnit.SECONDS);
                // Example with defaults: 4096 buffered records, or 300 seconds since the last
                // flush, triggers a flush even if the batch was empty.
                if (flushBufferSize >= maxFlushMessageCount || intervalSeconds >= flushIntervalSeconds) {
                    logger.info("flushBufferSize={},currentOffset={}", flushBufferSize, currOffset);

                    context.progress();

                    Set<Integer> waitingCheckProjectIds = getWaitingCheckProjectIds();

                    // 清缓存内容，更新meta，更新partition信息
                    try {
                        // If the flush or the tracker update fails, the loop ends with
                        // rollingBackStart unchanged.
                        flushAndUpdateProgress(rollingBackStart, currOffset, nowTime);
                        updateDataSourceTracker();
                    } catch (Exception e) {
                        logger.error("flush cache data error", e);
                        break;
                    }

                    submitDataSource();

                    Date afterFlushTime = new Date();
                    // Example: 4096 records over 2048 ms since the previous flush gives 2000 QPS;
                    // the time spent flushing is included.
                    final long speedQps = flushBufferSize * 1000 / (afterFlushTime.getTime() - lastFlushTime.getTime());
                    logger.info("Load data speed: {} QPS", speedQps);

                    flushBufferSize = 0;
                    // The next flush range starts where this one ended.
                    rollingBackStart = currOffset;
                    lastFlushTime = afterFlushTime;

                    try {
                        if (!simplifiedCluster) {
                            // Runs after the flush window is reset, so time spent waiting counts
                            // toward the next interval.
                            waitForIngestingTables(context, waitingCheckProjectIds);
                        }
                    } catch (SQLException e) {
                        logger.error("sql error while waiting too large ingesting table", e);
                        // sql error, exit directly
                        break;
                    }

                    checkPropertyCacheInvalidation(afterFlushTime);
                }

                // Checked once per poll, so shutdown takes effect only after the current batch and
                // any flush.
                if (Terminator.isShutdownBegan()) {
                    logger.info("kafka consumer begin to shutdown.");
                    break;
                }

                if (isBatchMode()) {
                    // Keeps reading only while under the cap and below both end offsets. Example:
                    // nextEndOffset 1000, endOffset 1200 and currOffset 1000 stops here without
                    // CATCH_UP_MARK.
                    if (msgCount < getKafkaConsumerBatchMapperMaxRecords() && currOffset < nextEndOffset
                        && currOffset < endOffset) {
                        continue;
                    }

                    logger.info("Consume the given message: {}, cur offset: {}, end offset: {}, done offset: {}",
                            msgCount, currOffset, nextEndOffset, endOffset);

                    // Marks runs that reached the latest offset seen at start.
                    if (currOffset >= endOffset) {
                        context.getCounter("KAFKA_BATCH_MAPPER", "CATCH_UP_MARK").increment(1L);
                    }

                    // 在批处理模式下，当消费的kafka数据量达到最大值或者已消费完毕时，退出
                    break;
                } else {
                    // 普通模式，限制拉取频率
                    long duration = System.currentTimeMillis() - beginMills;
                    // Example: a pass that took 500 ms sleeps 1500 ms, so polls are at least 2000
                    // ms apart.
                    if (duration < FETCH_KAFKA_MIN_INTERVAL_MILL) {
                        Timer.sleepMillisecond(FETCH_KAFKA_MIN_INTERVAL_MILL - duration);
                    }
                }
            }
            // Where the next run starts: after the last consumed record, or at the record that
            // stopped the read.
            kafkaEndOffset = currOffset;
        }

        // Called after the loop ends for any reason, including errors and shutdown.
        doExit(context);
    }

    /**
     * res means the node still exists. It is cleared after a successful delete; if the delete
     * fails it is re-checked. If it stays true, or both ZooKeeper calls fail, the JVM exits with
     * 1.
     */
    protected void exitInternal(Context context) {
        boolean res = true;
        try {
            res = zookeeperClient.checkExists(zkNode);

            if (res) {
                zookeeperClient.deletePath(zkNode);
                res = false;
            }
        } catch (Exception e) {
            logger.error("delete path {} failed.", zkNode, e);
            try {
                res = zookeeperClient.checkExists(zkNode);
            } catch (Exception e1) {
                logger.error("check zk path result failed.");
            }
        }

        if(!res) {
            // The counter name is the task attempt id, so each attempt that exits gracefully is
            // recorded separately.
            context.getCounter("Debug", String.format("%s", context.getTaskAttemptID().toString())).increment(1L);
            logger.info("kafka consumer mapper exit gracefully.");
        } else {
            logger.warn("kafka consumer mapper exit failed.");
            System.exit(1);
        }
    }

    /**
     * Blocks while any ingesting table of the given projects has an approximate size of at least
     * factor times wosTableMaxCount; an empty id set returns at once.
     */
    private void waitForIngestingTables(Context context, Set<Integer> ids) throws SQLException{
        long maxSize = (long)(IngestingCheckImpl.KAFKA_CONSUMER_IMPORT_PAUSE_FACTOR_ON_FULL * wosTableMaxCount);
        long sleepRound = 0;
        int sleepSec = 60;

        if (ids.isEmpty()) {
            return;
        }

        while (true) {
            if (Terminator.isShutdownBegan()) {
                return;
            }

            // i'm out when no large ingesting table exists
            List<PhysicalTableBean> bigTables = metaClient.getIngestingTableByProjectIds(ids);
            // Filters on the approximate size reported by meta against the threshold computed
            // above.
            bigTables = bigTables.stream().filter(t -> (t.getApproxSize() >= maxSize)).collect(Collectors.toList());
            if (!bigTables.isEmpty()) {
                logger.info("Ingesting table too large found. sleep to wait. large_tables={}",
                        bigTables.stream().map(t -> t.getTableName() + "(" + t.getApproxSize() + ")")
                                .collect(Collectors.joining(",")));

                // The event table lock is released only before the first sleep of a wait.
                if (sleepRound == 0) {
                    releaseEventTablesLock();
                }
                sleepRound += 1;
                Timer.sleepSec(sleepSec);
                // Reports progress during each 60-second sleep so Hadoop does not treat the
                // waiting task as hung.
                context.progress();
                continue;
            }

            if (sleepRound > 0) {
                logger.info("Ingesting table too large disappeared! continue to load data.");
            }
            break;
        }
    }

    protected abstract void releaseEventTablesLock() throws SQLException;

    /**
     * Receives the offset range from the previous flush up to currOffset, which is the next offset
     * to read.
     */
    protected abstract void flushAndUpdateProgress(long startOffset, long currOffset, Date curTime) throws Exception;

    protected abstract void updateDataSourceTracker();

    protected abstract void submitDataSource();

    // 是否是一个已知的project_id。用于过滤已删除的project
    private boolean isKnownProjectId(int id) throws IOException {
        // Checks the cached set first; a miss reloads from meta only once the timer has expired,
        // and until then unknown ids are rejected.
        if (allProjectIds.contains(id)) {
            return true;
        }

        if (timer.isTimeout()) {
            try {
                allProjectIds = metaClient.getAllProjectIds();
            } catch (SQLException e) {
                logger.error("get project id failed.", e);
                throw new IOException("get all project id failed.", e);
            }

            timer.reset();

            // Restarting the timer before the check means a failed id is not looked up again for
            // another sync period.
            return allProjectIds.contains(id);
        }

        return false;
    }

    /**
     * Called after every read loop that started from a non-negative offset, with kafkaEndOffset
     * already set.
     */
    protected abstract void doExit(Context context);
}
