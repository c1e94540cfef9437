/*
 * Runs the batch variant of the Kafka consumer map task. Each consumed record takes one of two
 * routes. An event is turned into an EventData, serialized with Kryo and emitted under a
 * ParquetConverterKey for the reduce side. A profile is written as a JSON line through a
 * per-project text writer. Meanwhile, trackDataSource feeds two DataSourceTracker instances and a
 * per-project map of (day, bucket) event counts. In cleanup the task sets offset counters, waits
 * until every pending property has a view column name, writes those statistics as one JSON
 * manifest line per project, and closes its writers before the parent cleanup runs.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultiWriterWrapper;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterKey;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.batchloader.writer.TextWriter;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerBatchMapper extends KafkaConsumerMapper<ParquetConverterKey, BytesWritable>
{
    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerBatchMapper.class);

    private int kafkaConsumerBatchMapperMaxRecords;

    /**
     * Records per (bucket, day) output partition before the partition index advances; zero or a
     * negative value disables splitting.
     */
    private int partitionSplitSize;

    private MultiWriterWrapper<Object> profileWriter;

    /**
     * Keyed by "E_<bucketId>_<dayId>". The left value counts records toward the current partition;
     * the right value is the current partition index.
     */
    private Map<String, MutablePair<Integer, Integer>> partitionStatsMap;

    /**
     * Maps project id to (dayId, bucketId) to the number of events tracked there; it is read only
     * when building the event manifest.
     */
    private Map<Integer, Map<ImmutablePair<Integer, Integer>, Long>> tablePartitionMap;

    /**
     * The Kryo instance, its Output and the backing stream are reused for every event. The stream
     * is reset after each write so one record's bytes do not carry into the next.
     */
    private Kryo kryo;
    private Output kryoOutput;
    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * Profile and event records are counted apart so each manifest gets its own counts.
     */
    private DataSourceTracker profileDSTracker;
    private DataSourceTracker eventDSTracker;

    @Override
    protected void setup(Context context) throws IOException
    {
        try {
            super.setup(context);
        }
        catch (Exception e) {
            logger.error("The super class KafkaConsumerMapper setup error:", e);
            throw new IOException("The super class KafkaConsumerMapper setup error:", e);
        }
        Configuration conf = context.getConfiguration();
        // Defaults to one million and is handed to the parent class through
        // getKafkaConsumerBatchMapperMaxRecords.
        kafkaConsumerBatchMapperMaxRecords = conf.getInt("kafkaConsumerBatchMapperMaxRecords", 1000000);
        partitionSplitSize = conf.getInt("partition.split.size", 50000);
        partitionStatsMap = new HashMap<>();
        tablePartitionMap = new HashMap<>();

        kryo = new Kryo();
        // EventData is the only type serialized by this class.
        kryo.register(EventData.class);
        byteArrayOutputStream = new ByteArrayOutputStream(1024);
        kryoOutput = new Output(byteArrayOutputStream);

        profileWriter = new MultiWriterWrapper<>(context, "profile", TextWriter::new);
        final int dataSourceRecordPerLib = conf.getInt("dataSourceDetailRecordPerLib", 200);
        profileDSTracker = new DataSourceTracker();
        eventDSTracker = new DataSourceTracker();
        profileDSTracker.setDataSourceDetailRecordPerLib(dataSourceRecordPerLib);
        eventDSTracker.setDataSourceDetailRecordPerLib(dataSourceRecordPerLib);
    }

    @Override
    protected boolean isBatchMode() {
        return true;
    }

    @Override
    protected Logger getLogger(){
        return logger;
    }

    @Override
    protected int getKafkaConsumerBatchMapperMaxRecords()
    {
        return this.kafkaConsumerBatchMapperMaxRecords;
    }

    @Override
    protected void trackDataSource(KafkaData kafkaData) throws IOException
    {
        // Any type with the "profile_" prefix is counted as a profile; everything else is counted
        // as an event.
        if (kafkaData.getType().startsWith("profile_")) {
            profileDSTracker.trackProfile(kafkaData);
        } else {
            eventDSTracker.trackEvent(kafkaData);
            DateTime dateTime = new DateTime(
                    kafkaData.getTime());
            Integer projectId = kafkaData.getProjectId();
            Integer bucketId = getBucketId(projectId, kafkaData.getEvent());
            // Day and bucket are derived the same way as in outputAsEvent, so these counts match
            // the keys the events are emitted under.
            Integer dayId = DateTimeUtil.calcDayId(dateTime.toLocalDateTime());

            ImmutablePair key = new ImmutablePair<>(dayId, bucketId);

            // Example: two events of project 5 with the same day and bucket leave {5: {(day,
            // bucket): 2}}.
            if (!tablePartitionMap.containsKey(projectId)) { // New project topic's first data
                Map<ImmutablePair<Integer, Integer>, Long> newMap = new HashMap<>();
                newMap.put(key, 1L);
                tablePartitionMap.put(projectId, newMap);
            } else { // Current project topic with new data partition
                if (!tablePartitionMap.get(projectId).containsKey(key)) {
                    tablePartitionMap.get(projectId).put(key, 1L);
                } else {
                    tablePartitionMap.get(projectId).put(key, tablePartitionMap.get(projectId).get(key) + 1);
                }
            }
        }
    }

    @Override
    protected Set<Integer> getWaitingCheckProjectIds()
    {
        // Returns a fresh empty set on each call, so batch mode never has projects to re-check.
        return new HashSet<>();
    }

    /**
     * Cache invalidation, tracker updates, lock release, data source submission and progress
     * flushing have no work in batch mode; statistics leave this class only as manifests in
     * cleanup.
     */
    @Override
    protected void checkPropertyCacheInvalidation(Date startDate) throws IOException {}

    @Override
    protected void updateDataSourceTracker(){}

    @Override
    protected void outputAsEvent(KafkaData kafkaData, Context context) throws IOException
    {
        DateTime dateTime = new DateTime(kafkaData.getTime());
        Integer bucketId = getBucketId(kafkaData.getProjectId(), kafkaData.getEvent());
        Integer dayId = DateTimeUtil.calcDayId(dateTime.toLocalDateTime());
        // The key holds no project id, so events of different projects that share a bucket and day
        // advance the same counter.
        String key = "E_" + bucketId + "_" + dayId;
        if (!this.partitionStatsMap.containsKey(key)) {
            this.partitionStatsMap.put(key, MutablePair.of(0, 0));
        }
        MutablePair<Integer, Integer> stateForKey = this.partitionStatsMap.get(key);
        stateForKey.setLeft(stateForKey.getLeft() + 1);
        // With partitionSplitSize 50000, records 1 to 49999 keep index 0. The 50000th record
        // raises the count to 50000, moves the index to 1 and resets the count, so it and the next
        // 49999 records go to index 1, and so on.
        if (partitionSplitSize > 0 && stateForKey.getLeft() >= partitionSplitSize) {
            stateForKey.setRight(stateForKey.getRight() + 1);
            stateForKey.setLeft(0);
            logger.info("switch to new partition index. [key={}, index={}]", key, stateForKey.getRight());
        }
        EventData eventData = EventData.deserializeFromKafkaData(kafkaData);
        eventData.setBucketId(bucketId);
        eventData.setDayId(dayId);
        // The Kafka offset is stored as a property so it stays with the event after conversion.
        eventData.getProperties().put("$kafka_offset", EventData.generateKafkaOffset(kafkaData));

        ParquetConverterKey outKey = new ParquetConverterKey();
        outKey.setProjectId(kafkaData.getProjectId());
        outKey.setBucketId(bucketId);
        outKey.setDayId(dayId);
        outKey.setSampleGroup(SamplingGroupUtil.calcSamplingGroup(eventData.getUserId()));
        outKey.setUserId(eventData.getUserId());
        outKey.setEventTime(eventData.getRealTimestamp());
        // On the reduce side, project, day and partition index choose the output directory;
        // sampling group, user id and event time travel along in the key.
        outKey.setPartitionId(stateForKey.getRight());

        kryo.writeObject(kryoOutput, eventData);
        // flush moves Kryo's buffered bytes into the stream; without it toByteArray could miss the
        // tail of the record.
        kryoOutput.flush();
        try {
            context.write(outKey, new BytesWritable(byteArrayOutputStream.toByteArray()));
        } catch (Exception e){
            logger.error("context write error:", e);
            throw new IOException("context write error:", e);
        }
        // Empties the shared stream for the next event.
        byteArrayOutputStream.reset();
    }

    @Override
    protected void outputAsProfile(KafkaData kafkaData) throws IOException
    {
        try {
            // Profiles are not emitted to the context; each goes as one JSON line to
            // data/<projectId>/profile.
            profileWriter.write(
                    "data/" + kafkaData.getProjectId() + "/profile",
                    true, kafkaData.getProjectId(), kafkaData.toJsonString());
        } catch (InterruptedException e) {
            logger.error("ProfileWriter write failed:", e);
            // Restores the interrupt flag and drops the record without rethrowing.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void doExit(Context context) {}

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException
    {
        // Once shutdown has begun, the counters, the property wait and the manifests are skipped,
        // but the profile writer and the parent cleanup still run.
        if (!Terminator.isShutdownBegan()) {
            // Offset counters are set only when the end offset differs from the start offset.
            if (super.kafkaEndOffset != super.kafkaStartOffset) {
                if (super.needRecordStartOffsetCounter) {
                    context.getCounter("KAFKA_PROGRESS","START_OFFSET-" + super.kafkaPartition).setValue(super.kafkaStartOffset);
                }
                if (super.needRecordEndOffsetCounter) {
                    context.getCounter("KAFKA_PROGRESS", "END_OFFSET-" + super.kafkaPartition).setValue(super.kafkaEndOffset);
                }
            }

            try {
                // Manifests are written only after the property wait succeeds; any failure there
                // is rethrown as an InterruptedException that carries only the message.
                waitForPropertyViewColumns(context);
            } catch (Exception e){
                logger.error("Failed to wait properties done", e);
                throw new InterruptedException(e.getMessage());
            }

            MultipleWriterWrapper<Object> manifestWriter =
                    new MultipleWriterWrapper<>(context, "manifest", TextWriter::new);
            writeManifest("event_manifest", eventDSTracker, manifestWriter);
            writeManifest("profile_manifest", profileDSTracker, manifestWriter);
            try {
                manifestWriter.close();
            } catch (IOException e) {
                logger.warn("close manifest writer exception for task: {}", context.getTaskAttemptID(), e);
                throw e;
            }
            logger.info("Manifest writer close for task: {}", context.getTaskAttemptID());
        }

        // Closed on both paths, shutdown or not, before the parent class cleans up.
        profileWriter.close();
        logger.info("Profile writer close for task: {}", context.getTaskAttemptID());
        super.cleanup(context);
    }

    /**
     * Polls the metadata store until every property that had no view column name at the start has
     * one. Properties are checked in order. At the first one still unnamed, the method sleeps for
     * the check interval and starts a new round; names already found are stored in the list, so
     * later rounds skip them. With the default 900 seconds and a 10-second interval, that gives 90
     * rounds. If all rounds end unfinished, a RuntimeException ends the task.
     */
    private void waitForPropertyViewColumns(Context context) throws Exception
    {
        PropertyDao propertyBeanDao = new PropertyDao();
        List<PropertyBean> propertyBeanList = propertyBeanDao.getPropertiesOfNullViewColumn();
        int waitSeconds = context.getConfiguration().getInt("db.columns.completed.waiting.time", 900);
        BatchLoaderMetaClient client = new BatchLoaderMetaClient();
        boolean allColumnProcessDone = false;
        int checkInterval = 1000 * 10;
        int loopCount = waitSeconds * 1000 / checkInterval;
        for (int i = 0; i < loopCount; i++) {
            allColumnProcessDone = true;
            for (PropertyBean pb : propertyBeanList) {
                if (pb.getViewColumnName() != null) {
                    continue;
                }
                PropertyBean pbFromMySQL  = client.getPropertyBeanFromMySql(pb.getId());
                if (pbFromMySQL.getViewColumnName() == null) {
                    allColumnProcessDone = false;
                    Thread.sleep(checkInterval);
                    break;
                } else {
                    pb.setViewColumnName(pbFromMySQL.getViewColumnName());
                }
            }

            if (allColumnProcessDone) {
                break;
            }
            // Reports progress each round so the framework does not treat the waiting task as
            // hung.
            context.progress();
        }
        if (!allColumnProcessDone) {
            throw new RuntimeException("wait property assign db column name timeout, exit");
        }
    }

    /**
     * Turns one project's (dayId, bucketId) counts into a list of {day, event_bucket, count} maps.
     * A project with no tracked events yields an empty list, which buildManifestEntry then leaves
     * out.
     */
    private List<Map<String, Long>> buildTablePartitionList(Integer topicId){
        List<Map<String, Long>> partitionList = new ArrayList<>();

        if (!tablePartitionMap.containsKey(topicId)){
            logger.warn("No this project: {} data", topicId);
            return partitionList;
        }

        for (Map.Entry<ImmutablePair<Integer, Integer>, Long> entry : tablePartitionMap.get(topicId).entrySet()){
            Map<String, Long> map = new HashMap<>();
            map.put("day", entry.getKey().getLeft().longValue());
            map.put("event_bucket", entry.getKey().getRight().longValue());
            map.put("count", entry.getValue());
            partitionList.add(map);
        }
        return partitionList;
    }

    @Override
    protected void releaseEventTablesLock() throws SQLException{}

    @Override
    protected void submitDataSource() {}

    @Override
    protected void flushAndUpdateProgress(long position, long checkedPosition, Date currentDate) throws Exception {}

    /**
     * Takes the tracker's per-project counts and detail entries and writes one JSON line per
     * project to data/<projectId>/<name>; with no counted projects, nothing is written.
     */
    private void writeManifest(String name, DataSourceTracker dsTracker, MultipleWriterWrapper<Object> manifestWriter) throws IOException, InterruptedException {
        Map<Integer, DataSourceCountBean.CountEntry> countMap = dsTracker.swapRecordCountMap();
        Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> countEntries = dsTracker.generateCountEntryList();
        if (!countMap.isEmpty()){
            for (Integer projectId : countMap.keySet()){
                Map<String, Object> record = buildManifestEntry(projectId, countMap, countEntries,
                        getManifestPartitionInfo(projectId, name));
                manifestWriter.write("data/" + projectId + "/" + name, true,
                        Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(record));
            }
        }
    }

    private Map<String, Object> buildManifestEntry(Integer projectId, Map<Integer, DataSourceCountBean.CountEntry> countMap,
                                                   Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> countEntries,
                                                   List<Map<String, Long>> partitionList) throws IOException {
        // Every project in the count map must also have detail entries; otherwise writing the
        // manifest fails with an IOException.
        if (!countMap.containsKey(projectId) || !countEntries.getRight().containsKey(projectId)){
            logger.error("Invalid project id: {}", projectId);
            throw new IOException("Invalid project id: " + projectId);
        }
        Map<String, Object> retMap = new HashMap<>();

        // Each record holds only its own project's count and details, although the tracker
        // returned all projects at once.
        Map<Integer, DataSourceCountBean.CountEntry> tempMap = new HashMap<>();
        tempMap.put(projectId, countMap.get(projectId));
        retMap.put("record_count_map", tempMap);

        Map<Integer, List<DataSourceCountBean.CountEntry>> fullListTempMap = new HashMap<>();
        fullListTempMap.put(projectId, countEntries.getRight().get(projectId));
        retMap.put("record_detail",
                DataSourceTracker.generateRecordAsSimplePair(Pair.of(countEntries.getLeft(), fullListTempMap)));

        // The partition list is attached only when non-empty, so profile manifests never carry
        // table_partition_info.
        if (partitionList != null && !partitionList.isEmpty()) {
            retMap.put("table_partition_info", partitionList);
        }
        return retMap;
    }

    /**
     * Only the event manifest gets partition info; the profile manifest gets an empty list.
     */
    private List<Map<String, Long>> getManifestPartitionInfo(Integer projectId, String name) {
        if (name.equalsIgnoreCase("event_manifest")) {
            return buildTablePartitionList(projectId);
        }
        return new ArrayList<>();
    }
}
