/*
 * Feeds a Hadoop mapper's Kafka records into a MultipleBufferWriter instead of emitting map
 * output, and ties each flush to the partition's consumed-offset progress. setup builds the
 * writer, reads the interval settings and creates a DataSourceTracker named after the Kafka
 * partition. The superclass then drives outputAsEvent/outputAsProfile, flushAndUpdateProgress, the
 * cache checks and the data-source hooks. The isWriting flag links flushAndUpdateProgress and
 * cleanup: it stays true from the start of a flush until progress and partitions are updated, and
 * cleanup releases event table locks only when it is false.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerStreamMapper extends KafkaConsumerMapper<NullWritable, NullWritable> {

    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerStreamMapper.class);
    /**
     * True while a flush cycle is unfinished; cleanup reads it to decide whether the event table
     * locks may be released.
     */
    private boolean isWriting = true;
    private MultipleBufferWriter multipleBufferWriter;
    private long cacheValidationIntervalSeconds;
    private Date lastCacheInvalidTime;
    private List<KafkaData> trackingDataBuffer;
    private DataSourceTracker dataSourceTracker;


    @Override protected void setup(Context context) throws IOException {
        try {
            super.setup(context);
        } catch (Exception e) {
            logger.error("The super class KafkaConsumerMapper setup error:", e);
            throw new IOException("The super class KafkaConsumerMapper setup error:", e);
        }

        try {
            multipleBufferWriter = new MultipleBufferWriter(context, metaClient);
        } catch (SQLException e) {
            logger.error("Initialize multiple buffer writer failed.", e);
            throw new IOException("init multiple buffer writer client failed.", e);
        }
        // Tables recovered from configuration are still locked from an earlier run, so the mapper
        // starts in the writing state and a cleanup before the next successful flush keeps those
        // locks.
        isWriting = multipleBufferWriter.getLockedTablesCount() > 0;

        Configuration configuration = context.getConfiguration();
        // Minimum number of seconds between two property cache reloads, default 30;
        // checkPropertyCacheInvalidation compares against it.
        cacheValidationIntervalSeconds = configuration.getLong("cacheValidationIntervalSeconds", 30);
        lastCacheInvalidTime = new Date();

        long writeIntervalMs = configuration.getLong("dataSourceWriteIntervalMs", 60000L);
        long nginxTimeIntervalMs = configuration.getLong("dataSourceNginxTimeIntervalMs", 60000L);
        String kuduMasterAddr = configuration.get("dataSourceKuduMasterAddr");
        String kuduTableName = configuration.get("dataSourceKuduTableName");
        int detailRecordPerLib = configuration.getInt("dataSourceDetailRecordPerLib", 200);
        // The tracker name joins a fixed prefix with the partition, e.g. partition 3 gives
        // "BATCH_LOADER-3".
        String trackerName = String.format("%s-%d", "BATCH_LOADER", this.kafkaPartition);

        this.dataSourceTracker = new DataSourceTracker(writeIntervalMs, nginxTimeIntervalMs,
            kuduMasterAddr, kuduTableName, trackerName);
        this.dataSourceTracker.setDataSourceDetailRecordPerLib(detailRecordPerLib);

        this.trackingDataBuffer = new ArrayList<>();
    }

    /**
     * Only queues the record; updateDataSourceTracker hands the queue to the tracker later.
     */
    @Override protected void trackDataSource(KafkaData data) throws IOException {
        this.trackingDataBuffer.add(data);

    }

    /**
     * Drains the queued records into the tracker, routing types that start with "profile_" as
     * profiles and all others as events, then empties the queue so no record is counted twice.
     */
    @Override protected void updateDataSourceTracker() {
        for (KafkaData data : this.trackingDataBuffer) {
            if (data.getType().startsWith("profile_")) {
                this.dataSourceTracker.trackProfile(data);
            } else {
                this.dataSourceTracker.trackEvent(data);
            }
        }

        this.trackingDataBuffer.clear();
    }

    @Override protected void submitDataSource() {
        // Submission happens only when the tracker reports it is due; doExit submits without that
        // check.
        if (this.dataSourceTracker.isOnSubmitTime()) {
            this.dataSourceTracker.submitTrackingInfo();
        }
    }

    @Override protected boolean isBatchMode() {
        return false;
    }

    @Override
    protected Logger getLogger(){
        return logger;
    }

    @Override protected int getKafkaConsumerBatchMapperMaxRecords() {
        return 0;
    }

    /**
     * The project ids that still have buffered events, as a copy returned by the writer.
     */
    @Override protected Set<Integer> getWaitingCheckProjectIds() {
        return multipleBufferWriter.getInBufferProjectIds();
    }

    @Override protected void outputAsEvent(KafkaData kd, Context context) throws IOException {
        DateTime time = new DateTime(kd.getTime());
        Integer bucketId = getBucketId(kd.getProjectId(), kd.getEvent());
        // The day id comes from the record time as a local date-time, so each event is placed by
        // day and by the bucket getBucketId gives for its project and event name.
        Integer dayId = DateTimeUtil.calcDayId(time.toLocalDateTime());

        EventData eventData = EventData.deserializeFromKafkaData(kd);
        eventData.setBucketId(bucketId);
        eventData.setDayId(dayId);
        // The record's Kafka position is stored as the "$kafka_offset" property before the event
        // is buffered under its project id.
        eventData.getProperties().put("$kafka_offset", EventData.generateKafkaOffset(kd));
        multipleBufferWriter.bufferEventData((int) eventData.getProjectId(), eventData);
    }

    @Override protected void outputAsProfile(KafkaData kd) throws IOException {
        multipleBufferWriter.bufferProfileData(kd.getProjectId(), kd);
    }

    @Override
    protected void doExit(Context context){
        logger.error("KafkaConsumerMapper begin to exit.");

        // Tracking counted since the last submit is sent before the superclass exit path runs.
        this.dataSourceTracker.submitTrackingInfo();
        super.exitInternal(context);
        logger.info("mark shut down phase done.");
    }


    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

        logger.info("mapper begin to clean up");
        if (multipleBufferWriter != null) {
            // Locks are force-released only when no flush is in progress; otherwise a
            // half-finished flush keeps its tables locked.
            if (!isWriting) {
                // If not writing now, release the lock on event tables
                try {
                    multipleBufferWriter.releaseEventTablesLock(true);
                } catch (SQLException e) {
                    // ignore the failed release of table lock, log it anyway.
                    logger.error("fail to release event table lock", e);
                }
            } else {
                logger.warn("cleanup with flush not finished, won't release table locks.");
            }
            // clean up should close resources anyway
            multipleBufferWriter.close();
        }
        super.cleanup(context);
        // The first mapper to finish starts the process-wide shutdown phase; later ones find it
        // already begun and skip it.
        if (!Terminator.isShutdownBegan()) {
            Terminator.beginShutdownPhase("one mapper has exist.");
        }
    }

    @Override
    protected void checkPropertyCacheInvalidation(Date lastCacheInvalidTime) throws IOException{

        // The parameter shadows the field: the stored time of the last reload is compared with the
        // caller's time, e.g. stored 10:00:00 and given 10:00:31 is 31 seconds, at least the
        // default 30, so table definitions are reloaded for every project that has a writer.
        if (DateTimeUtil.getDateDiff(this.lastCacheInvalidTime, lastCacheInvalidTime, TimeUnit.SECONDS)
            >= cacheValidationIntervalSeconds) {
            try {
                List<TableBean> tables = new TableDao().getAllTableDefines(multipleBufferWriter.getAllRelatedProjectIds());
                multipleBufferWriter.doCacheInvalidation(tables);
            } catch (SQLException e) {
                logger.error("sql error while validate cache", e);
                throw new IOException("sql error while validate cache", e);
            }
            // The stored time advances only after a successful reload, so a failed reload is tried
            // again on the next check.
            this.lastCacheInvalidTime = lastCacheInvalidTime;
        }
    }

    @Override
    protected void flushAndUpdateProgress(long firstKafkaOffset, long lastKafkaOffset, Date progressTime) throws Exception{

        // Set before writing so that any exception below leaves it true and cleanup keeps the
        // event table locks.
        isWriting = true;
        try{
            multipleBufferWriter.flush();
        }catch (Exception e){
            logger.error("flush cache data error", e);
            throw e;
        }

        // 后续更新 kafka offset 失败影响的是 Kafka 的消费跟踪，直接退出
        try {
            // Progress is recorded only after the buffered data was flushed, so the stored offset
            // range covers data that has already been written.
            metaClient.updatePartitionProgress(this.kafkaPartition,
                DateFormat.SHORT_DATETIME_FORMAT.format(progressTime), firstKafkaOffset, lastKafkaOffset);
        } catch (SQLException e) {
            logger.error("update partition progress failed", e);
            throw e;
        }

        multipleBufferWriter.updatePartitions();
        // Reached only when the flush, the progress update and the partition update all returned
        // without an exception.
        isWriting = false;
    }

    @Override
    protected void releaseEventTablesLock() throws SQLException{

        multipleBufferWriter.releaseEventTablesLock(true);
    }

}
