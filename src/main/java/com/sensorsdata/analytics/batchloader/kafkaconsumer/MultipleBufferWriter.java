/*
 * Buffers event and profile records per project and, on flush, writes them to Kudu through writers
 * that are created on first use for each project and kept until close. Event flushing first takes
 * a reference-counted lock on a physical table for each buffered project through the meta client,
 * writes the rows, counts them per logical table, day and bucket partition, then asks to drop the
 * lock counts. Profile flushing looks up the profile physical table once per project and caches
 * it. Partition counts build up across flushes and are sent in small batches by updatePartitions
 * once a jittered interval has passed. Callers buffer, then flush, then call updatePartitions, and
 * force-release locks at cleanup.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.PhysicalTableBeanSerdes;
import com.sensorsdata.analytics.batchloader.writer.EventDataKuduWriter;
import com.sensorsdata.analytics.batchloader.writer.KuduWriterConfig;
import com.sensorsdata.analytics.batchloader.writer.ProfileDataKuduWriter;
import com.sensorsdata.analytics.common.config.PartitionStatus;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.project.utils.ProjectContainer;
import com.sensorsdata.analytics.common.project.utils.ProjectListContainer;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleBufferWriter {

    private static final Logger logger = LoggerFactory.getLogger(MultipleBufferWriter.class);

    /**
     * Records waiting for the next flush, grouped by project id; each buffer is cleared only after
     * its flush loop completes.
     */
    private ProjectListContainer<EventData> eventDataBuffer;
    private ProjectListContainer<KafkaData> profileDataBuffer;
    /**
     * One writer per project, created lazily in the flush methods and reused across flushes until
     * close.
     */
    private ProjectContainer<EventDataKuduWriter> kuduEventWriterMap;
    private ProjectContainer<ProfileDataKuduWriter> kuduProfileWriterMap;
    /**
     * Cache of the profile physical table per project, filled on the first profile flush for that
     * project and not refreshed afterwards.
     */
    private ProjectContainer<PhysicalTableBean> profileIngestingTables;
    private BatchLoaderMetaClient metaClient;
    /**
     * Maps logical table id to partition statement to the number of rows written since the last
     * partition update.
     */
    private Map<Integer, Map<String, Long>> updatePartitions;
    /**
     * Time of the last partition update round, compared with confUpdatePartitionTimeSec plus
     * jitter.
     */
    private Date lastUpdateTime;

    // lockedTables stores the tables that current instance has locked.
    private Map<Integer, PhysicalTableBean> lockedTables;

    private String confKuduLockedTables;
    private int confTableLockedTimeout;
    private int confUpdatePartitionTimeSec;
    private KuduWriterConfig defaultWriterConfig;

    // 是否支持跳过 kafka 坏数据
    private boolean canSkipKafkaBadRecord = false;
    private int maxAppendValueCount;


    /**
     * Sorted union of the project ids that have an event writer or a profile writer, used to load
     * table definitions for cache invalidation.
     */
    public Set<Integer> getAllRelatedProjectIds(){
        Set<Integer> projectIds = new TreeSet<>();
        kuduEventWriterMap.addKeyToSet(projectIds);
        kuduProfileWriterMap.addKeyToSet(projectIds);

        return projectIds;
    }

    public void doCacheInvalidation(List<TableBean> tables) throws SQLException{

        for(TableBean table : tables){
            int projectId = table.getProjectId();
            // Type 0 marks an event table and any other type a profile table; tables of projects
            // without a writer of that kind are skipped because there is no writer cache to
            // invalidate.
            if (table.getType() == 0) {
                EventDataKuduWriter kuduWriter = kuduEventWriterMap.get(projectId);
                if(null != kuduWriter){
                    kuduWriter.doCacheInvalidation(table.getPropertyHistoryMaxId());
                }

            } else {
                // profile table
                ProfileDataKuduWriter kuduWriter = kuduProfileWriterMap.get(projectId);
                if(null != kuduWriter){
                    kuduWriter.doCacheInvalidation(table.getPropertyHistoryMaxId());
                }
            }

        }

    }

    public int getLockedTablesCount() {
        return this.lockedTables.values().size();
    }

    /**
     * metaClient must be set before loadConfiguration, which hands it to the default writer
     * config, and loadConfiguration must run before recoverLockedTables, which reads the
     * locked-tables string it stores.
     */
    MultipleBufferWriter(Mapper.Context context, BatchLoaderMetaClient client) throws IOException, SQLException {

        this.eventDataBuffer = new ProjectListContainer<>();
        this.profileDataBuffer = new ProjectListContainer<>();
        this.kuduEventWriterMap = new ProjectContainer<>();
        this.kuduProfileWriterMap = new ProjectContainer<>();
        this.profileIngestingTables = new ProjectContainer<>();
        this.updatePartitions = new HashMap<>();
        this.lastUpdateTime = new Date();


        this.metaClient = client;
        this.loadConfiguration(context.getConfiguration());
        this.lockedTables = this.recoverLockedTables(this.confKuduLockedTables);

    }

    private void loadConfiguration(Configuration conf) {

        // Defaults are a lock timeout of 600 and a partition update interval of 120 seconds, plus
        // a table complete timeout of 60 and a sleep interval of 5 for the writer config.
        confTableLockedTimeout = conf.getInt("tableLockedTimeout", 600);
        confKuduLockedTables = conf.get("kudu.locked.tables");
        confUpdatePartitionTimeSec = conf.getInt("updatePartitionTimeSec", 120);

        String kuduMasterAddr = conf.get("kudu.master.address");
        int tableCompleteTimeout = conf.getInt("tableCompleteTimeout", 60);
        int sleepTimeInterval = conf.getInt("sleepTimeInterval", 5);

        this.defaultWriterConfig = new KuduWriterConfig(kuduMasterAddr, tableCompleteTimeout, sleepTimeInterval,
            this.metaClient);
        this.defaultWriterConfig.setProfileLRUCacheSize(conf.getInt("profileLRUCacheSize", 10000));
        this.defaultWriterConfig.setSkipNotExistProperty(
            conf.getBoolean("enableSkipNotExistProperty", false));

        maxAppendValueCount = conf.getInt("maxAppendValueCount", 500);

        this.canSkipKafkaBadRecord = conf.getBoolean("enableSkipKafkaBadRecord", false);

    }

    void bufferEventData(int projectId, EventData eventData) {
        this.eventDataBuffer.add(projectId, eventData);
    }

    void bufferProfileData(int projectId, KafkaData profileData) {
        this.profileDataBuffer.add(projectId, profileData);
    }

    private Map<Integer, PhysicalTableBean> recoverLockedTables(String confKuduTables) throws IOException, SQLException {

        Map<Integer, PhysicalTableBean> ingestingTables;
        // No configured locked tables means nothing to recover, so an empty map is returned
        // without calling the meta client.
        if (confKuduTables == null || confKuduTables.isEmpty()) {
            ingestingTables = new HashMap<>();
            return ingestingTables;
        }

        try {
            ingestingTables = PhysicalTableBeanSerdes.deserializeFromString(confKuduTables);
        } catch (Exception e) {
            // A string that does not parse fails setup, with the raw string in the message.
            throw new IOException("parse locked table failed: " + confKuduTables, e);
        }
        Set<Integer> ingestingTableIds = new HashSet<>(ingestingTables.size());
        ingestingTables.forEach((k, v) -> {
            logger.info("recover locker for kudu table: {}, project: {}", v.getKuduTableName(), k);
            ingestingTableIds.add(v.getId());
        });
        // The meta client must confirm the recovered physical table ids; otherwise setup fails
        // with an IOException.
        if (!this.metaClient.checkIngestingTables(ingestingTableIds)) {
            logger.error("recover ingesting physical table failed.");
            throw new IOException("recover ingesting physical table failed.");
        }

        return ingestingTables;
    }

    /**
     * Events are flushed before profiles; if the event flush throws, the profile buffer is left
     * untouched.
     */
    public void flush() throws IOException, SQLException, InterruptedException {
        logger.info("Start to flush event and profile data.");
        long startTimeMs = System.currentTimeMillis();

        this.flushEventData();
        long betweenTimeMs = System.currentTimeMillis();
        logger.info("flush event data succeed, use {} millis", betweenTimeMs - startTimeMs);
        this.flushProfileData();

        long endTimeMs = System.currentTimeMillis();
        logger.info("flush event and profile succeed, use {} millis", endTimeMs - startTimeMs);
    }

    private void lockNewEventTables() throws SQLException {

        // Only projects with buffered events and no lock yet are sent to the meta client, e.g.
        // buffered {1, 2, 3} with 2 already locked requests {1, 3}; an empty difference skips the
        // call.
        Set<Integer> unlockedProjectIds = new HashSet<>(this.eventDataBuffer.keySet());
        unlockedProjectIds.removeAll(this.lockedTables.keySet());
        if (!unlockedProjectIds.isEmpty()) {
            Map<Integer, PhysicalTableBean> ingestedTables =
                metaClient.ingestTableIncRefCnt(unlockedProjectIds, this.confTableLockedTimeout);

            this.lockedTables.putAll(ingestedTables);
            ingestedTables.forEach((k, v) -> {
                logger.info("Locked new table {}, project {}", v.getKuduTableName(), k);
            });
        }
    }

    public Set<Integer> getInBufferProjectIds() {
        // Returns a copy, so callers cannot change the buffer's key set.
        return new HashSet<>(this.eventDataBuffer.keySet());
    }

    private KuduWriterConfig createEventWriterConfig(String kuduTableName, int projectId) {

        KuduWriterConfig config = new KuduWriterConfig(this.defaultWriterConfig);
        config.setKuduTableName(kuduTableName);
        config.setProjectId(projectId);
        config.setKuduTableType(0);
        // Event writers have duplicate-row ignoring turned off, while profile writers keep
        // whatever the default config carries.
        config.setIgnoreAllDuplicateRows(false);

        return config;
    }


    private KuduWriterConfig createProfileWriterConfig(String kuduTableName, int projectId) {

        KuduWriterConfig config = new KuduWriterConfig(this.defaultWriterConfig);
        config.setKuduTableName(kuduTableName);
        config.setProjectId(projectId);
        config.setKuduTableType(1);

        return config;
    }

    private void flushEventData() throws IOException, SQLException, InterruptedException {

        // Locks must be taken first because every buffered project needs an entry in lockedTables
        // in the loop below.
        this.lockNewEventTables();

        for (Entry<Integer, List<EventData>> entry : this.eventDataBuffer.entrySet()) {
            EventDataKuduWriter writer = this.kuduEventWriterMap.get(entry.getKey());
            if (this.lockedTables.get(entry.getKey()) == null) {
                // should never be reached, lockNewEventTables() should have locked a table for every buffered project
                throw new InterruptedException("[BUG]Can not find physical table by project id.");
            }
            String ingestingKuduTable = this.lockedTables.get(entry.getKey()).getKuduTableName();

            // A writer is created the first time a project is seen; an existing writer is switched
            // when the locked table's name differs from the one it writes to.
            if (writer == null) {
                KuduWriterConfig conf = this.createEventWriterConfig(ingestingKuduTable, entry.getKey());
                writer = new EventDataKuduWriter(conf);
                this.kuduEventWriterMap.put(entry.getKey(), writer);
            } else {
                if (!writer.getKuduTableName().equals(ingestingKuduTable)) {
                    writer.changeKuduTable(ingestingKuduTable);
                    logger.info("Kudu table has changed from {} to {}", writer.getKuduTableName(), ingestingKuduTable);
                }
            }

            logger.info("event data size = {}", entry.getValue().size());
            // Partition counts are keyed by the logical table id of the locked table.
            Integer logicalTableId = this.lockedTables.get(entry.getKey()).getLogicalTableId();
            for (EventData data : entry.getValue()) {
                writer.write(data);
                // Each written row adds one to the count of its day and bucket partition.
                this.recordPartitionUpdate(logicalTableId, data.getDayId(), data.getBucketId());
            }
            // Flushed per project, so if a later project fails, earlier ones are already written
            // while the whole buffer stays uncleared.
            writer.flush();
        }

        // Non-forced release after all projects are written, so the meta client decides which
        // tables are freed; the buffer is cleared only after the release returns.
        this.releaseEventTablesLock(false);
        this.eventDataBuffer.clear();
    }

    public void releaseEventTablesLock(boolean forceToRelease) throws SQLException {
        Map<Integer, Integer> ingestingProjectMap = new HashMap<>();
        // Inverts the lock map to physical table id to project id, so the released ids returned by
        // the meta client map back to the project entries to remove; tables not in the returned
        // set stay locked.
        this.lockedTables.forEach((k, v) -> ingestingProjectMap.put(v.getId(), k));

        Set<Integer> releasedTables =
            this.metaClient.ingestTableDecRefCnt(ingestingProjectMap.keySet(), forceToRelease);
        if (!releasedTables.isEmpty()) {
            releasedTables.forEach(e -> {
                Integer projectId = ingestingProjectMap.get(e);
                PhysicalTableBean ingestingTable = this.lockedTables.remove(projectId);
                logger.info("release table id: {}, table name: {}, project: {}", ingestingTable.getId(),
                    ingestingTable.getKuduTableName(), projectId);
            });
        }
    }


    private void flushProfileData() throws IOException, SQLException {
        for (Entry<Integer, List<KafkaData>> entry : this.profileDataBuffer.entrySet()) {
            logger.info("profile data size = {}", entry.getValue().size());
            PhysicalTableBean physicalTable = this.profileIngestingTables.get(entry.getKey());
            if (physicalTable == null) {
                // it's the first time we ingest for this project.
                physicalTable = this.metaClient.getProfilePhysicalTable(entry.getKey());
                logger.info("get profile physical table: {}", physicalTable.getKuduTableName());
                this.profileIngestingTables.put(entry.getKey(), physicalTable);
            }

            String ingestingKuduTable = physicalTable.getKuduTableName();
            ProfileDataKuduWriter writer = this.kuduProfileWriterMap.get(entry.getKey());
            if (writer == null) {
                logger.info("create new profile writer for table {}", ingestingKuduTable);
                KuduWriterConfig conf = this.createProfileWriterConfig(ingestingKuduTable, entry.getKey());
                writer = new ProfileDataKuduWriter(conf);
                // Configured settings are applied only when the writer is created.
                writer.setMaxAppendValueCount(this.maxAppendValueCount);
                if (canSkipKafkaBadRecord) {
                    writer.enableSkipKafkaBadRecord();
                }

                this.kuduProfileWriterMap.put(entry.getKey(), writer);
            }

            for (KafkaData data : entry.getValue()) {
                writer.write(data);
            }

            // Flushed per project; the buffer is cleared only after every project has been
            // written.
            writer.flush();
        }

        this.profileDataBuffer.clear();
    }

    void updatePartitions() {

        Date newTime = new Date();
        // At most 10 partitions are sent in each meta client call.
        int maxContent = 10;
        Random rand = new Random();
        // The threshold gets 0 to 9 extra seconds of random jitter, e.g. the default 120 becomes
        // 120 to 129, so mappers started together do not all update at the same moment.
        if (DateTimeUtil.getDateDiff(this.lastUpdateTime, newTime, TimeUnit.SECONDS) >=
                this.confUpdatePartitionTimeSec + rand.nextInt(10)) {
            for (Entry<Integer, Map<String, Long>> entry : this.updatePartitions.entrySet()) {
                Iterator<Entry<String, Long>> iter = entry.getValue().entrySet().iterator();
                Map<String, Long> tmpMap = new HashMap<>();
                while (iter.hasNext()) {
                    Entry<String, Long> partition = iter.next();
                    tmpMap.put(partition.getKey(), partition.getValue());
                    // A batch is sent when it reaches 10 entries or the iterator is at the last
                    // entry, e.g. 23 partitions go out as 10, 10 and 3.
                    if (tmpMap.size() >= maxContent || !iter.hasNext()) {
                        try {
                            this.metaClient.updatePartitions(entry.getKey(), tmpMap, PartitionStatus.OPENING);
                        } catch (SQLException e) {
                            // A failed batch is only logged; its counts are lost because the map
                            // is cleared below regardless.
                            logger.error("Update partition failed. ", e);
                        }
                        tmpMap.clear();
                    }
                }
            }

            this.lastUpdateTime = new Date();
            // Counts are reset only when an update round ran; below the interval they keep
            // accumulating.
            this.updatePartitions.clear();
        }
    }

    private void recordPartitionUpdate(int logicalTableId, int dayId, int bucketId) {
        // The partition key is the statement PartitionUtil builds from the day and bucket ids.
        String name = PartitionUtil.getStatementByPartition(dayId, bucketId);
        Map<String, Long> partitionRecordMap = this.updatePartitions.computeIfAbsent(logicalTableId, k -> new HashMap<>());

        // The first row for a partition starts at zero, so the next line counts it as one.
        if (!partitionRecordMap.containsKey(name)) {
            partitionRecordMap.put(name, 0L);
        }
        partitionRecordMap.put(name, partitionRecordMap.get(name) + 1);

    }


    /**
     * Closes each event and profile writer held for a project; data still in the buffers is not
     * written here.
     */
    public void close() throws IOException {
        for (Entry<Integer, EventDataKuduWriter> integerEventDataKuduWriterEntry : this.kuduEventWriterMap.entrySet()) {
            if(integerEventDataKuduWriterEntry.getValue() != null){
                integerEventDataKuduWriterEntry.getValue().close();
            }
        }

        for (Entry<Integer, ProfileDataKuduWriter> integerProfileDataKuduWriterEntry : this.kuduProfileWriterMap.entrySet()) {
            if(integerProfileDataKuduWriterEntry.getValue() != null) {
                integerProfileDataKuduWriterEntry.getValue().close();
            }
        }
    }

}
