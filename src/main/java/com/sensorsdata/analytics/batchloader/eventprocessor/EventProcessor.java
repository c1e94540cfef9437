/*
 * Loads incoming event files from HDFS into the partitions of an Impala event table and records
 * the counts that come with them. eventLoadMain turns each load path's event/<day>/<bucket>
 * directories, plus leftover manifests that have no data directory, into PartitionLoadTasks on one
 * shared queue. An EventPartitionLoadWorker thread drains that queue: it moves files into the
 * partition directory, snapshots the directory and points the partition at the snapshot, or at the
 * directory itself in fast mode, and then applies row-count deltas. Only when every task succeeds
 * does the processor refresh table metadata, repair partitions left on an older snapshot, submit
 * each processed path's manifest files and write the event_load_done marker that later runs use to
 * skip that path. The partition location map is built once per run, shared with every task, and
 * updated by the worker in fast mode.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotUtil;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.DirectoryNameComparator;
import com.sensorsdata.analytics.batchloader.utils.HdfsUtil;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.client.Alarmer;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.client.TrackStatisticClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.config.PartitionStatus;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.DataSourceDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.metadata.SimplePair;
import com.sensorsdata.analytics.common.utils.PartitionUtil;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonParseException;
import shaded.com.fasterxml.jackson.core.type.TypeReference;
import shaded.com.fasterxml.jackson.databind.JsonMappingException;
import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.google.common.base.Joiner;

/**
 * Runs one load pass for a single project's event table; a caller builds it with the table and an
 * HDFS client and then calls eventLoadMain once per batch of load paths.
 */
@Deprecated
public class EventProcessor {
    private static final Logger logger = LoggerFactory.getLogger(EventProcessor.class);
    /**
     * Used to find the project's table in the metadata database and to label alarms.
     */
    private final int projectId;
    /**
     * Target table: its database, table name and HDFS root are used for SQL statements, partition
     * lookups and the snapshot scan.
     */
    private final PhysicalTableBean eventTableBean;
    private final LoaderImpalaClient impalaClient;
    private final HDFSClient hdfsClient;

    public EventProcessor(int projectId, PhysicalTableBean eventTableBean, HDFSClient hdfsClient) throws Exception {
        this.projectId = projectId;
        this.eventTableBean = eventTableBean;
        // The Impala client comes from SharedImpalaClient, so workers and this processor issue
        // statements through the same client.
        this.impalaClient = SharedImpalaClient.getLoaderHiveClient();
        this.hdfsClient = hdfsClient;
    }

    /**
     * Expects each load path to hold event/<dayId>/<bucketId> directories whose last path
     * components parse as integers; a non-numeric name throws NumberFormatException and aborts the
     * whole run. For example, .../event/18000/3 becomes a task for partition (18000, 3). Every
     * path it scans is appended to workPaths, even one with no day directories, so that path later
     * gets its manifests submitted and its done marker written.
     */
    private void collectLoadTasks(
            List<String> loadPaths,
            HashMap<ImmutablePair<Integer, Integer>, String> partitionLocationMap,
            SortedSet<PartitionManifest> manifestSortedSet,
            ConcurrentLinkedQueue<PartitionLoadTask> taskQueue,
            List<String> workPaths) throws Exception {
        // A null list is skipped; an empty list simply adds no tasks.
        if (loadPaths == null) {
            logger.info("No need to handle empty load path map");
            return;
        }

        for (String incomeDataPath : loadPaths) {
            String eventDataPath = Paths.get(incomeDataPath, "event").toString();
            String incomeDataDoneMarkFile = Paths.get(incomeDataPath, "event_load_done").toString();

            // A path with no event directory, or one that already has its done marker, is skipped,
            // so a path that finished in an earlier run is never loaded twice.
            if (!hdfsClient.exists(eventDataPath) || hdfsClient.exists(incomeDataDoneMarkFile)) {
                continue;
            }

            // Permissions on the event directory are opened before its day directories are listed
            // and their files moved.
            hdfsClient.chmod777(eventDataPath);

            // Existence is checked again after the chmod; a directory that has vanished by then is
            // skipped instead of failing on the listing.
            if (!hdfsClient.exists(eventDataPath)) {
                continue;
            }

            List<String> dayPaths = hdfsClient.listDirectoriesInPath(eventDataPath);

            for (String dayPath : dayPaths) {
                Path dayDirPath = Paths.get(dayPath);
                int dayId = Integer.parseInt(dayDirPath.getName(dayDirPath.getNameCount() - 1).toString());

                List<String> eventBucketPaths = hdfsClient.listDirectoriesInPath(dayPath);

                for (String eventBucketPath : eventBucketPaths) {
                    Path eventBucketDirPath = Paths.get(eventBucketPath);
                    int eventBucketId = Integer.parseInt(eventBucketDirPath.getName(eventBucketDirPath.getNameCount() - 1).toString());
                    // The key is compared by value, so it matches entries read from Impala; a
                    // known location is copied into the manifest so the task starts from the
                    // partition's current location.
                    String existPartitionLocation = partitionLocationMap.get(new ImmutablePair(dayId, eventBucketId));

                    PartitionManifest manifest = new PartitionManifest(dayId, eventBucketId);
                    if (null != existPartitionLocation) {
                        manifest.setLocation(existPartitionLocation);
                    }

                    PartitionLoadTask task =
                            new PartitionLoadTask(
                                    eventTableBean,
                                    manifest,
                                    eventBucketPath);
                    task.setPartitionMap(partitionLocationMap);

                    // contains and tailSet use the sorted set's ordering, so
                    // tailSet(manifest).first() is the stored manifest equal to this one. Its
                    // row-count delta is carried over, because the freshly built manifest has
                    // none.
                    if (manifestSortedSet.contains(manifest)) {
                        task.setMergedDataJustSwapped(true);
                        task.setRowCountDelta(manifestSortedSet.tailSet(manifest).first().getRowCountDelta());
                        // Removing the matched manifest stops eventLoadMain from queuing a second,
                        // manifest-only task for the same partition.
                        manifestSortedSet.remove(manifest);
                    }

                    taskQueue.add(task);
                }
            }
            workPaths.add(incomeDataPath);
        }
    }


    /**
     * Throws if any task fails or stays queued, and in that case none of the metadata refresh,
     * snapshot repair, manifest submission or done markers happen, so the same paths are found
     * again by the next run. Done markers are written last for the same reason.
     */
    public void eventLoadMain(SortedSet<PartitionManifest> manifestSortedSet,
                              List<String> loadDataPaths,
                              List<String> directLoadDataPaths) throws Exception {
        logger.info("begin to event load main");
        ConcurrentLinkedQueue<PartitionLoadTask> taskQueue = new ConcurrentLinkedQueue<>();
        List<EventPartitionLoadWorker> workerList = new ArrayList<>();

        // Read once before any task is built and handed to every task, so all tasks see the
        // partition locations from the start of the run.
        HashMap<ImmutablePair<Integer, Integer>, String> partitionMap = EventPartitionInfo.getPartitionLocationMap(
                impalaClient,
                eventTableBean.getDb(),
                eventTableBean.getTableName()
        );
        List<String> processedLoadDataPaths = new ArrayList<>();
        List<String> processedDirectLoadDataPaths = new ArrayList<>();
        // Regular load paths are collected before direct-load paths; both calls consume from the
        // same manifest set, so a manifest matched by the first call is not seen by the second.
        collectLoadTasks(loadDataPaths, partitionMap, manifestSortedSet, taskQueue, processedLoadDataPaths);
        collectLoadTasks(directLoadDataPaths, partitionMap, manifestSortedSet, taskQueue, processedDirectLoadDataPaths);

        // Manifests that matched no data directory become tasks with a null income path: these
        // only re-register the partition location and apply their row-count delta.
        for (PartitionManifest manifest : manifestSortedSet) {
            PartitionLoadTask onlyManifestTask = new PartitionLoadTask(eventTableBean, manifest, null);
            onlyManifestTask.setPartitionMap(partitionMap);
            onlyManifestTask.setMergedDataJustSwapped(true);
            onlyManifestTask.setRowCountDelta(manifest.getRowCountDelta());
            taskQueue.add(onlyManifestTask);
        }

        // One worker thread drains the queue.
        int workerCount = 1;
        // Holds which partitions already exist; workers use it to choose between adding a
        // partition and changing its location.
        EventPartitionInfo eventPartitionInfo = EventPartitionInfo.getPartitionInfo(
                impalaClient,
                eventTableBean.getDb(),
                eventTableBean.getTableName()
        );

        for (int i = 0; i < workerCount; i++) {
            EventPartitionLoadWorker workerWrapper =
                    new EventPartitionLoadWorker(
                            taskQueue,
                            eventPartitionInfo,
                            String.format("EventLoadWorker-%d", i));
            workerList.add(workerWrapper);
        }

        List<Thread> threadList = new ArrayList<>();
        for (EventPartitionLoadWorker worker : workerList) {
            logger.info("new thread,  for workerName={}",
                    worker.getWorkerName());
            threadList.add(new Thread(worker));
        }

        logger.info("threads thread num={}", threadList.size());
        threadList.forEach(Thread::start);

        // all tasks are queued; workers stop once the queue is drained
        for (EventPartitionLoadWorker worker : workerList) {
            // The setter is synchronized, as is the worker's read of the flag, so the worker sees
            // the change; until then an empty poll makes it sleep 3 seconds instead of exiting.
            worker.setFinishWhenPollNothing(true);
        }

        for (Thread thread : threadList) {
            // Joining also makes the workers' counters and failure flags visible to this thread
            // before the report below reads them.
            thread.join();
        }

        int completeCount = 0;
        boolean hasFailure = false;
        for (EventPartitionLoadWorker worker : workerList) {
            logger.info("{}", worker.getReport());
            completeCount += worker.getProcessedCount();
            if (worker.isHasFailure()) {
                hasFailure = true;
            }
        }

        String reportLog = String.format(
                "taskQueue.size=%d, totalProcessedCount=%d, hasSomeFailure=%b",
                taskQueue.size(), completeCount, hasFailure);
        logger.info(reportLog);
        // A non-empty queue means a worker stopped after a failed task and left later tasks
        // untouched; with a single worker, a failure on one task leaves every task after it
        // queued.
        if (hasFailure || !taskQueue.isEmpty()) {
            throw new Exception("job not completed finished, " + reportLog);
        }

        // Metadata is refreshed before the snapshot check so Impala reports the locations just
        // set.
        refreshTableMetadata();
        logger.info("invalidate metadata done.");
        checkAndFixPartitionOldSnapshotWithRetry();

        // Regular and direct load paths keep their manifests in differently named directories,
        // "manifest" and "event_manifest".
        markManifestsAndTouchDone(processedLoadDataPaths, "manifest");
        markManifestsAndTouchDone(processedDirectLoadDataPaths, "event_manifest");
    }

    /**
     * For each path, the manifests are submitted before the done marker is touched; if submission
     * throws, the loop stops and this path and the paths after it get no marker.
     */
    private void markManifestsAndTouchDone(List<String> loadDataPaths, String manifestPath) throws Exception {
        for (String loadDataPath : loadDataPaths) {
            submitManifestFiles(loadDataPath, manifestPath);
            String incomeDataDoneMarkFile = Paths.get(loadDataPath, "event_load_done").toString();
            hdfsClient.touchEmptyFile(incomeDataDoneMarkFile, 3);
            logger.info("touch done file: {}", incomeDataDoneMarkFile);
        }
    }

    private void submitManifestFiles(String loadPath, String manifestPath) throws Exception {
        // The manifest directory sits beside the grandparent of the load path: for /a/b/c with
        // "manifest" it is /a/manifest.
        String manifestFilesPath = Paths.get(Paths.get(loadPath).getParent().getParent().toString(), manifestPath).toString();
        // The first table of type 0 for the project supplies the id under which partition count
        // deltas are stored; without one, nothing is submitted but the done marker is still
        // written.
        TableBean tableBean = new TableDao().getTableByProjectAndTypeFirst(projectId, 0);

        if (null == tableBean) {
            logger.error("can not find table for projectId={}", projectId);
            return;
        }

        if (!hdfsClient.exists(manifestFilesPath)) {
            logger.warn("manifest path not exists, path={}", manifestFilesPath);
            return;
        }

        // Collects partition count deltas from every manifest file of this path and writes them in
        // one flush at the end; data-source counts and record details are written while each file
        // is parsed.
        TablePartitionDeltaBuffer deltaBuffer = new TablePartitionDeltaBuffer(tableBean.getId(), PartitionStatus.OPENING);
        List<String> manifestFiles = hdfsClient.listFileNamesInPath(manifestFilesPath);
        for (String fileName : manifestFiles) {
            String manifestFile = Paths.get(manifestFilesPath, fileName).toString();
            String contentStr = hdfsClient.readWholeFile(manifestFile);
            // One unreadable file throws out of this loop, and then the flush below is skipped for
            // the whole path.
            deserializeAndSubmitDataSourceInfo(contentStr, deltaBuffer);
        }
        deltaBuffer.flush(MetaClient.createNoThrow());
    }

    /**
     * Accepts two shapes of record_detail JSON. The flat shape maps a data-source id to its entry
     * list. The nested shape adds a string-keyed map per id, and only its "src" list is kept, so
     * an id without "src" maps to null. Parse and mapping errors on the first shape trigger the
     * fallback; other IOExceptions propagate directly.
     */
    private static SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> parseRecordDetail(String recordDetailJson)
            throws IOException {
        SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> recordDetail = null;
        try {
            // this format is for v1.11
            recordDetail = Constants.DEFAULT_OBJECT_MAPPER.readValue(
                    recordDetailJson, new TypeReference<SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>>>() {});
        } catch (JsonParseException | JsonMappingException e) {
            logger.warn("Found record_detail which earlier v1.11. Try to parse it with v1.10");
            try {
                // this format is for v1.10
                SimplePair<Long, Map<Integer, Map<String, List<DataSourceCountBean.CountEntry>>>> detailEarlyV1_11 =
                        Constants.DEFAULT_OBJECT_MAPPER.readValue(
                                recordDetailJson, new TypeReference<SimplePair<Long, Map<Integer, Map<String, List<DataSourceCountBean.CountEntry>>>>>() {});
                Map<Integer, List<DataSourceCountBean.CountEntry>> content = new HashMap<>();
                // Converts the nested shape to the flat one, keeping the time value on the left
                // unchanged.
                detailEarlyV1_11.getRight().entrySet().forEach(item -> {
                    content.put(item.getKey(), item.getValue().get("src"));
                });
                recordDetail = new SimplePair<>(detailEarlyV1_11.getLeft(), content);
            } catch (JsonParseException | JsonMappingException e1) {
                logger.error("Failed to load record_detail of v1.10 from manifest file, then skip saving record_detail, record_detail: {}", recordDetailJson);
                // The error is rethrown so the caller abandons this manifest file instead of
                // saving partial details.
                throw e1;
            }
        }
        return recordDetail;
    }

    /**
     * The content must hold both record_count_map and record_detail: JsonNode.get returns null for
     * a missing field, and the toString calls below would then throw. table_partition_info is
     * optional and is only passed to the delta buffer, not written here.
     */
    public static void deserializeAndSubmitDataSourceInfo(String content, TablePartitionDeltaBuffer deltaBuffer) throws IOException, SQLException {
        JsonNode node = Constants.DEFAULT_OBJECT_MAPPER.readTree(content);
        JsonNode recordCountMapNode = node.get("record_count_map");
        JsonNode recordDetailNode = node.get("record_detail");
        Map<Integer, DataSourceCountBean.CountEntry> recordCountMap = Constants.DEFAULT_OBJECT_MAPPER.readValue(
                recordCountMapNode.toString(), new TypeReference<Map<Integer, DataSourceCountBean.CountEntry>>() {} );
        DataSourceDao dao = new DataSourceDao();
        // record_detail is parsed before any count is written, so a malformed detail leaves the
        // counts for this file unwritten as well.
        SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> recordDetail  = parseRecordDetail(recordDetailNode.toString());
        updateRecordCounts(dao, recordCountMap);
        saveRecordDetail(dao, recordDetail);
        if (node.has("table_partition_info")) {
            JsonNode partitionInfoList = node.get("table_partition_info");
            List<Map<String, Long>> partitionInfoData = Constants.DEFAULT_OBJECT_MAPPER.readValue(
                    partitionInfoList.toString(), new TypeReference<List<Map<String, Long>>>() {});
            for (Map<String, Long> partitionInfo : partitionInfoData) {
                // An entry missing any of the three keys, or holding a null value, is logged and
                // skipped rather than failing the file.
                if (!partitionInfo.containsKey("day")
                        || !partitionInfo.containsKey("event_bucket")
                        || !partitionInfo.containsKey("count")) {
                    logger.error("bad table partition manifest, item.keys=[{}]", Joiner.on(",").join(partitionInfo.keySet()));
                    continue;
                }
                Long dayOrigin = partitionInfo.get("day");
                Long eventBucketOrigin = partitionInfo.get("event_bucket");
                Long countDelta = partitionInfo.get("count");
                if (null == dayOrigin
                        || eventBucketOrigin == null
                        || countDelta == null) {
                    logger.error("bad table partition manifest, dayOrigin={}, eventBucketOrigin={}, countDelta={}", dayOrigin, eventBucketOrigin, countDelta);
                    continue;
                }
                // toIntExact throws ArithmeticException for values outside the int range, which
                // aborts the rest of this file.
                Integer day = Math.toIntExact(dayOrigin);
                Integer eventBucket = Math.toIntExact(eventBucketOrigin);
                // The delta is keyed by the same partition statement string that workers use when
                // updating partitions.
                deltaBuffer.updatePartition(PartitionUtil.getStatementByPartition(day, eventBucket), countDelta);
            }
        }
    }

    /**
     * Saves through the Kudu track-statistic client first and falls back to the DAO only when that
     * call returns false. The fallback rebuilds the nested shape, placing each list under "src",
     * which is the reverse of the conversion in parseRecordDetail. Exceptions inside the try are
     * logged at warn level and swallowed, so a failure here never fails the load.
     */
    private static void saveRecordDetail(DataSourceDao dao, SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> recordDetail) {
        if (recordDetail == null) {
            return;
        }
        long recordTime = recordDetail.getLeft();
        // The Kudu settings are read from LoaderDaemon.instance before the try block, so this
        // lookup is not covered by the catch below.
        KuduConfigInfo kuduConfigInfo = LoaderDaemon.instance.getKuduConfigInfo();
        String trackStatisticKuduMasterAddress = kuduConfigInfo.getTrackStatisticKuduMasterAddress();
        String trackStatisticKuduTableName = kuduConfigInfo.getTrackStatisticKuduTableName();
        try {
            TrackStatisticClient trackClient = new TrackStatisticClient();
            trackClient.init(trackStatisticKuduMasterAddress, trackStatisticKuduTableName);
            String sourceName = "HDFSImporter";
            boolean ret = trackClient.saveDataSourceCount(Pair.of(recordDetail.getLeft(), recordDetail.getRight()), sourceName);
            if (!ret) {
                Map<Integer, Map<String, List<DataSourceCountBean.CountEntry>>> content = new HashMap<>();
                for (Map.Entry<Integer, List<DataSourceCountBean.CountEntry>> entry : recordDetail.getRight().entrySet()) {
                    Map<String, List<DataSourceCountBean.CountEntry>> srcRecordDetail = content.get(entry.getKey());
                    if (srcRecordDetail == null) {
                        srcRecordDetail = new HashMap<>();
                        content.put(entry.getKey(), srcRecordDetail);
                    }
                    srcRecordDetail.put("src", entry.getValue());
                }
                // The left value of the pair is passed to Date as milliseconds since the epoch.
                dao.saveDataSourceCount(sourceName, new Date(recordTime), content);
            }
        } catch (Exception e) {
            logger.warn("save data source count failed, content: {}", recordDetail);
        }
    }

    /**
     * Writes each data source's write count as a WRITE-type count update; a SQLException stops the
     * loop and propagates to the manifest submission.
     */
    private static void updateRecordCounts(DataSourceDao dao, Map<Integer, DataSourceCountBean.CountEntry> recordCountMap) throws SQLException {
        for (Map.Entry<Integer, DataSourceCountBean.CountEntry> entry : recordCountMap.entrySet()) {
            dao.updateCount(entry.getKey(), DataSourceDao.RecordCountType.WRITE, entry.getValue().getWrite());
        }
    }

    /**
     * The refresh is skipped when either the database or the table name is null.
     */
    private void refreshTableMetadata() throws Exception {
        if (null != eventTableBean.getDb() && null != eventTableBean.getTableName()) {
            this.impalaClient.refreshMetadata(eventTableBean.getDb(), eventTableBean.getTableName());
        }
    }

    /**
     * The first pass repairs any partition whose location is not the newest snapshot and reports
     * whether it found one. Only then does a second pass run, which should find nothing; if it
     * still finds a stale partition, it repairs it again and raises an alarm. Exceptions from
     * either pass are logged and alarmed rather than propagated, and an exception in the first
     * pass leaves needFix false, so no second pass runs.
     */
    protected void checkAndFixPartitionOldSnapshotWithRetry() throws Exception {
        boolean needFix = false;
        try {
            logger.info("begin 1st old snapshot check and fix. projectId={}", projectId);
            needFix = fixOldSnapshotPartitions(false);
        } catch(Exception ex) {
            logger.error("first check exception.", ex);
            Alarmer.warn("failed to check partition use latest snapshot, 1st try", "project=" + this.projectId + ", " + ex.toString());
        }

        if (needFix) {
            try {
                logger.info("begin 2st old snapshot check and fix. projectId={}", projectId);
                boolean stillHasOldSnapshots = fixOldSnapshotPartitions(true);
                if (stillHasOldSnapshots) {
                    logger.error("alter 1st fix, 2nd check still found partitions use old snapshots. projectId={}", projectId);
                } else {
                    logger.info("no old snapshot, 2nd check pass. projectId={}", projectId);
                }
            } catch(Exception e) {
                logger.error("1st check got exception. projectId={}", projectId, e);
                Alarmer.warn("failed to check partition use latest snapshot, 2nd try", "project=" + this.projectId + ", " + e.toString());
            }
        } else {
            logger.info("no old snapshot, 1st check pass. projectId={}", projectId);
        }
    }

    /**
     * Walks <tableRoot>/<day>/<bucket> on HDFS and compares each bucket's registered location with
     * its newest snapshot. A partition whose location names an older snapshot is re-pointed at
     * <bucket>/.snapshot/<newest>. Returns true if at least one partition was changed; alarms are
     * only sent on the second pass. Table metadata is refreshed once the loop finishes, whether or
     * not anything changed.
     */
    private boolean fixOldSnapshotPartitions(boolean secondPass) throws Exception {
        PhysicalTableBean tableBean = eventTableBean;
        // <dayId, eventBucketId>, <location>
        HashMap<ImmutablePair<Integer, Integer>, String> partitionMap = EventPartitionInfo.getPartitionLocationMap(
                impalaClient, tableBean.getDb(), tableBean.getTableName());

        boolean needTwoStepCheck = false;

        List<String> dayPaths = this.hdfsClient.listDirectoriesInPath(tableBean.getHdfsPath());
        for (String dayPath: dayPaths) {
            List<String> evtBktPaths = this.hdfsClient.listDirectoriesInPath(dayPath);
            for (String evtBktItem : evtBktPaths) {
                // The trailing slash is dropped so that the last two split parts are the day and
                // the bucket: "/root/18000/3/" gives day 18000, bucket 3.
                String evtBktPath = StringUtils.removeEnd(evtBktItem, "/");
                String[] splits = StringUtils.split(evtBktPath, '/');
                Integer dayId = Integer.valueOf(splits[splits.length - 2]);
                Integer evtBktId = Integer.valueOf(splits[splits.length - 1]);
                ImmutablePair<Integer, Integer> partitionKey = new ImmutablePair(dayId, evtBktId);
                List<String> snapshots = this.hdfsClient.listSnapshots(evtBktItem);

                // After sorting, the last element is the newest snapshot by
                // DirectoryNameComparator's ordering.
                DirectoryNameComparator.sortSnapshotNames(snapshots);

                // A bucket with no snapshot cannot be repaired; it is logged and left alone.
                if (snapshots.isEmpty()) {
                    logger.warn("partition dir has no snapshot, table=[{}] path=[{}], partition=[{}, {}]",
                            tableBean.toString(), evtBktItem, dayId, evtBktId);
                    continue;
                }

                String latestSnapshot = snapshots.get(snapshots.size() - 1);

                String existPartitionLocation = partitionMap.get(partitionKey);
                // Directories with no registered partition are skipped; this pass only changes
                // locations and never adds partitions.
                if (null == existPartitionLocation) {
                    continue;
                }
                // The stored location may be a full URI with a scheme, so only its path part is
                // compared and its last component is taken as the snapshot name.
                URI existPartitionLocationUri = URI.create(existPartitionLocation);
                String path = existPartitionLocationUri.getPath();
                String usedSnapshotName = Paths.get(path).getFileName().toString();

                // A location equal to the bucket directory itself is the fast-load layout, which
                // does not use snapshots, so it is left alone.
                if (latestSnapshot.equals(usedSnapshotName) || path.equals(evtBktItem)) {
                    if (LoaderDaemon.verboseLogOn) {
                        logger.debug("no need to check.");
                    }
                    continue;
                }

                needTwoStepCheck = true;
                logger.info("find partition use old snapshot, try to fix it, table={}, partition=[{}, {}], latestSnapshot={}, usedSnapshot={}",
                        tableBean.toString(), dayId, evtBktId, latestSnapshot, usedSnapshotName);

                String partitionStr = PartitionUtil.getStatementByPartition(dayId, evtBktId);
                String newLoc = Paths.get(evtBktItem, ".snapshot", latestSnapshot).toString();
                SqlSnippet.setTablePartitionLocation(impalaClient, tableBean.getDb(), tableBean.getTableName(), partitionStr, newLoc);
                if (secondPass) {
                    Alarmer.warn("partition location use old snapshot, here try to fix it",
                           String.format(
                                   "partition location use old snapshot, table=[%s], path=[%s], partition=[%d, %d], latestSnapshot=[%s], usedSnapshot=[%s], allSnapshots=[%s]",
                                   tableBean.toString(), evtBktItem, dayId, evtBktId, latestSnapshot, usedSnapshotName, Joiner.on(",").join(snapshots)));
                }
            }
        }

        this.impalaClient.refreshMetadata(tableBean.getDb(), tableBean.getTableName());
        return needTwoStepCheck;
    }

    /**
     * Takes tasks from the shared queue until the coordinator has set the finish flag and a poll
     * returns nothing; an empty poll before that sleeps 3 seconds and tries again. The first
     * failed task ends the worker and leaves the rest of the queue untouched. Each worker has its
     * own MetaClient and HDFSClient and uses the shared Impala client.
     */
    public static class EventPartitionLoadWorker implements Runnable {
        private static final Logger logger = LoggerFactory.getLogger(EventPartitionLoadWorker.class);
        private final String workerName;
        private final ConcurrentLinkedQueue<PartitionLoadTask> taskQueue;

        /**
         * Read and written only through the synchronized methods below, because the coordinator
         * sets it from another thread.
         */
        private boolean finishWhenPollNothing = false;
        /**
         * Updated only by the worker thread; the coordinator reads these counters after join.
         */
        private int processedCount = 0;
        private boolean hasFailure = false;

        private MetaClient metaClient;
        private LoaderImpalaClient impalaClient;
        private HDFSClient hdfsClient;

        /**
         * Partition existence as read from Impala before the workers started;
         * registerPartitionLocation uses it to choose between ADD and SET LOCATION.
         */
        private final EventPartitionInfo eventPartitionInfo;

        EventPartitionLoadWorker(ConcurrentLinkedQueue<PartitionLoadTask> taskQueue,
                                 EventPartitionInfo eventPartitionInfo,
                                 String workerName) throws Exception {
            this.workerName = workerName;
            this.eventPartitionInfo = eventPartitionInfo;
            this.metaClient = new BatchLoaderMetaClient();
            this.hdfsClient = new HDFSClient();
            this.impalaClient = SharedImpalaClient.getLoaderHiveClient();
            this.taskQueue = taskQueue;
            finishWhenPollNothing = false;
        }

        public String getWorkerName() {
            return workerName;
        }

        public int getProcessedCount() {
            return processedCount;
        }

        public boolean isHasFailure() {
            return hasFailure;
        }

        public synchronized void setFinishWhenPollNothing(boolean val) {
            this.finishWhenPollNothing = val;
        }

        private synchronized boolean shouldFinishWhenEmpty() {
            return this.finishWhenPollNothing;
        }

        /**
         * Runs up to three steps: moving new files into the partition directory, registering the
         * partition location, and applying the row-count delta. All three are retried together. A
         * failure with triedTimes at 0, 1 or 2 sleeps 30 seconds and tries again; a failure at
         * triedTimes 3 rethrows. That allows up to four attempts with 90 seconds of waiting in
         * total.
         */
        private void processTask(PartitionLoadTask task)
                throws Exception {
            String incomeDataPath = task.getIncomeDataPath();
            // A null income path marks a manifest-only task: there are no files to move, only a
            // location to register.
            boolean hasDeltaDataToLoad = task.getIncomeDataPath() != null;
            boolean needUpdateSnapshotAndLocation = hasDeltaDataToLoad || task.isMergedDataJustSwapped();
            logger.info("try to process partitionSpec={}", task.toString());
            PartitionManifest partitionManifest = task.getPartitionSpec();
            int dayId = partitionManifest.getDayId();
            int eventBucketId = partitionManifest.getEventBucketId();
            // Used only in log lines, for example "18000_3" for day 18000, bucket 3.
            String contentStr = String.format("%d_%d", dayId, eventBucketId);
            String partitionStatementStr = PartitionUtil.getStatementByPartition(dayId, eventBucketId);
            String targetEventPartitionPath = PartitionUtil.getPathByPartition(
                    task.getTargetTable().getHdfsPath(),
                    dayId,
                    eventBucketId);

            PhysicalTableBean tableBean = task.getTargetTable();
            String table = tableBean.getTableName();

            int triedTimes = 0;
            int maxTriedTimes = 3;
            int sleepBetweenTriesSecs = 30;

            while (true) {
                try {
                    if (hasDeltaDataToLoad) {
                        // An empty income directory skips the move, but the location is still
                        // registered below.
                        if (this.hdfsClient.isDirectoryEmpty(incomeDataPath)) {
                            logger.debug("empty event runtime path, ignore. path={}", incomeDataPath);
                        } else {
                            logger.info(
                                    "loadDataToEventDir workerName={}, table={}, incomeDataPath={}, triedTimes={}, contentStr={}, partitionStatementStr={}, targetEventPartitionPathStr={}",
                                    getWorkerName(),
                                    table,
                                    incomeDataPath,
                                    triedTimes,
                                    contentStr,
                                    partitionStatementStr,
                                    targetEventPartitionPath);
                            // Files already moved by an earlier failed attempt are gone from the
                            // income directory, so a retry moves only the files that remain.
                            addDirFilesToPartition(partitionStatementStr, incomeDataPath, targetEventPartitionPath);
                        }
                    }

                    if (needUpdateSnapshotAndLocation) {
                        logger.info(
                                "makeSnapshotAndSetPartition workerName={}, table={}, incomeDataPath={}, triedTimes={}, contentStr={}, partitionStatementStr={}, targetEventPartitionPathStr={}",
                                getWorkerName(),
                                table,
                                incomeDataPath,
                                triedTimes,
                                contentStr,
                                partitionStatementStr,
                                targetEventPartitionPath);
                        registerPartitionLocation(
                                task.getTargetTable(),
                                partitionStatementStr,
                                task.getPartitionSpec(),
                                targetEventPartitionPath,
                                task.getPartitionMap());
                    }

                    // Any non-zero delta, negative included, is applied through the metadata
                    // client; a zero delta makes no call.
                    if (0 != task.getRowCountDelta()) {
                        this.metaClient.updatePartition(
                                tableBean.getLogicalTableId(),
                                partitionStatementStr,
                                0,
                                PartitionStatus.OPENING,
                                task.getRowCountDelta());
                    }

                    break;

                } catch (Exception e) {
                    logger.error("exception e={}", e.toString(), e);

                    // Compared before triedTimes is incremented below, so the value logged here is
                    // the number of retries already made.
                    boolean stillHaveChance = triedTimes < maxTriedTimes;
                    if (stillHaveChance) {
                        logger.warn(
                                "failed to add partition and load data, table={}, eventRuntimeStr={}, contentStr={}, partitionStatementStr={}, targetEventPartitionPath={}, triedTimes={}, stillHaveChance={}, sleepSecs={}",
                                table,
                                incomeDataPath,
                                contentStr,
                                partitionStatementStr,
                                targetEventPartitionPath,
                                triedTimes,
                                true,
                                sleepBetweenTriesSecs);

                    } else {
                        logger.error(
                                "failed to add partition and load data, table={}, eventRuntimeStr={}, contentStr={}, partitionStatementStr={}, targetEventPartitionPath={}, triedTimes={}, stillHaveChance={}, sleepSecs={}",
                                table,
                                incomeDataPath,
                                contentStr,
                                partitionStatementStr,
                                targetEventPartitionPath,
                                triedTimes,
                                false,
                                sleepBetweenTriesSecs);
                        // Rethrown to run(), which marks this worker failed and stops it.
                        throw e;
                    }

                    if (stillHaveChance) {
                        Timer.sleepSec(sleepBetweenTriesSecs);
                        triedTimes++;
                    }
                }
            }
            logger.info("process partitionSpec={} finish", task.getPartitionSpec().toString());
        }

        /**
         * Skips a directory with no visible files, logging its full listing. Otherwise it creates
         * the partition directory if needed, enables snapshots on it and moves the files in.
         * LoaderDaemon.instance must be set; if it is not, this throws after the directory may
         * already have been created.
         */
        private void addDirFilesToPartition(
                String partitionStatementStr,
                String incomeDataPath,
                String newLocation) throws Exception {
            List<String> incomeFileList = this.hdfsClient.listPath(incomeDataPath);
            int fileNum = hdfsClient.getTotalNumVisibleFiles(new org.apache.hadoop.fs.Path(incomeDataPath));
            if (0 == fileNum) {
                logger.warn(
                        "ignoring dir, threads={}, directory={} (for partition={}) for no visible files, visibleFilesNum={}, listFiles=[{}]",
                        getWorkerName(),
                        incomeDataPath,
                        partitionStatementStr,
                        fileNum,
                        Joiner.on(",").join(incomeFileList));
                return;
            }

            if (!hdfsClient.exists(newLocation)) {
                logger.info("mkdir if not exits, threads={}, dir={}", getWorkerName(), newLocation);
                hdfsClient.mkdirIfNotExist(newLocation);

                logger.info("chmod, threads={}, path={}", getWorkerName(), newLocation);
                hdfsClient.chmod777(newLocation);
            }

            if (LoaderDaemon.instance != null) {
                AllowSnapshotUtil.allowSnapshot(
                        LoaderDaemon.instance.getGlobalConfigInfo(),
                        LoaderDaemon.instance.getBatchLoaderConfigInfo(), newLocation);
                logger.info("threads={}, add files, from={}, to={}", getWorkerName(), incomeDataPath, newLocation);
                moveFilesToDir(incomeDataPath, newLocation);
            } else {
                throw new Exception("LoaderDaemon not initialized.");
            }
        }

        /**
         * Non-fast mode makes a snapshot of the partition directory named from the current time
         * and points the partition at <dir>/.snapshot/<name>. Fast mode makes no snapshot and
         * points the partition at the directory itself. In fast mode an existing partition is only
         * re-pointed when its known location is null, empty or a snapshot path, and the shared map
         * is updated so later tasks for the same key skip the statement.
         */
        private void registerPartitionLocation(
                PhysicalTableBean tableBean,
                String partitionStatementStr,
                PartitionManifest partitionSpec,
                String newLocation,
                HashMap<ImmutablePair<Integer, Integer>, String> partitionMap) throws Exception {
            boolean useFastRosLoad = false;
            if (LoaderDaemon.instance != null) {
                useFastRosLoad = LoaderDaemon.instance.getBatchLoaderConfigInfo().getUseFastRosLoad();
            }

            String dbName = tableBean.getDb();
            String tableName = tableBean.getTableName();
            long hdfsSnapshotReservedMills = LoaderDaemon.instance.getBatchLoaderConfigInfo().getHdfsSnapshotReservedMills();

            long ts = System.currentTimeMillis();
            String snapshotName = DirectoryNameComparator.makeSnapshotName(ts);

            if (!useFastRosLoad) {
                List<String> snapshots = hdfsClient.listSnapshots(newLocation);
                // On a name clash the timestamp is appended, giving "<name>-<ts>" for the ts
                // above.
                if (snapshots.contains(snapshotName)) {
                    snapshotName = String.format("%s-%d", snapshotName, ts);
                }

                // Snapshots can only be created on a snapshottable directory, so one that is not
                // is enabled first.
                if (!hdfsClient.isSnapshottable(newLocation)) {
                    if (LoaderDaemon.instance == null) {
                        throw new Exception("LoaderDaemon not initialized.");
                    }

                    AllowSnapshotUtil.allowSnapshot(
                            LoaderDaemon.instance.getGlobalConfigInfo(),
                            LoaderDaemon.instance.getBatchLoaderConfigInfo(), newLocation);
                }

                hdfsClient.createSnapshot(newLocation, snapshotName);
                HdfsUtil hdfsUtil = new HdfsUtil();
                // Prunes outdated snapshots of this directory after the new one exists, passing
                // the configured retention in milliseconds and the current time.
                hdfsUtil.removeOutdatedSnapshot(hdfsClient, newLocation, hdfsSnapshotReservedMills, System.currentTimeMillis(), 4L);
            }
            // Computed in both modes but only used when fast mode is off.
            String partitionToUseLocation = Paths.get(newLocation, ".snapshot", snapshotName).toString();

            logger.info(
                    "threads={}, calcNewLocation, db={}, table={}, partitionStmt={}, newLocation={}",
                    getWorkerName(),
                    dbName,
                    tableName,
                    partitionStatementStr,
                    partitionToUseLocation);

            // 添加分区
            logger.info(
                    "threads={}, addPartition/setLocation, db={}, table={}, partitionStmt={}",
                    getWorkerName(),
                    dbName,
                    tableName,
                    partitionStatementStr);

            ImmutablePair<Integer, Integer> tmpPKey =
                    new ImmutablePair<>(partitionSpec.getDayId(), partitionSpec.getEventBucketId());

            // Checks the partition list taken before loading began, so a partition added during
            // this run by an earlier task is not reflected here.
            if (this.eventPartitionInfo.isPartitionExists(partitionSpec)) {
                logger.info(
                        "threads={}, partition exists, partition={}",
                        getWorkerName(),
                        partitionStatementStr);

                if (useFastRosLoad) {
                    if (partitionMap.containsKey(tmpPKey)) {
                        String location = partitionMap.get(tmpPKey);
                        // A location that already points at the plain directory needs no change in
                        // fast mode; one that is missing, empty or inside .snapshot is switched to
                        // the directory.
                        if (location == null || location.equals("") || location.contains(".snapshot")) {
                            SqlSnippet.setTablePartitionLocation(
                                    impalaClient, dbName, tableName, partitionStatementStr, newLocation);
                            partitionMap.put(tmpPKey, newLocation);
                        }
                    }
                } else {
                    SqlSnippet.setTablePartitionLocation(impalaClient,
                            dbName,
                            tableName,
                            partitionStatementStr,
                            partitionToUseLocation);
                }

            } else {
                logger.info(
                        "threads={}, partition not exists, partition={}",
                        getWorkerName(),
                        partitionStatementStr);
                // A new partition in fast mode is recorded in the shared map so later tasks for
                // the same key see its directory location.
                if (useFastRosLoad) {
                    SqlSnippet.addPartitionWithLocation(
                            impalaClient, dbName, tableName, partitionStatementStr, newLocation);
                    partitionMap.put(tmpPKey, newLocation);
                } else {
                    SqlSnippet.addPartitionWithLocation(impalaClient,
                            dbName,
                            tableName,
                            partitionStatementStr,
                            partitionToUseLocation);
                }
            }
        }

        /*
         * move files from fromDir to toDir, renaming files whose names already exist there
         */
        private void moveFilesToDir(String fromDir, String toDir) throws IOException {
            // Destination names are gathered first; a source file whose name is taken gets "_"
            // plus a random UUID appended, so nothing in the destination is overwritten. For
            // example, a clashing name x is moved as x_<uuid>.
            Set<String> destFileNameSet =
                    hdfsClient.listFileNamesInPath(toDir).stream().collect(Collectors.toSet());
            Set<String> sourceFileNameSet =
                    hdfsClient.listFileNamesInPath(fromDir).stream().collect(Collectors.toSet());

            logger.info("destFiles=[{}]", Joiner.on(", ").join(destFileNameSet));
            logger.info("srcFiles=[{}]", Joiner.on(", ").join(sourceFileNameSet));

            for (String file : sourceFileNameSet) {
                String newFileName = file;
                if (destFileNameSet.contains(file)) {
                    newFileName = String.format("%s_%s", file, UUID.randomUUID().toString());
                }
                String sourceFilePathStr = Paths.get(fromDir, file).toString();
                String destPathStr = Paths.get(toDir, newFileName).toString();
                hdfsClient.moveFile(sourceFilePathStr, destPathStr);
                // Each new name is added to the set, keeping the set in step with the
                // destination's contents as files arrive.
                destFileNameSet.add(newFileName);
            }
        }

        /**
         * A task that throws sets hasFailure and ends the loop; the task being processed is not
         * counted in processedCount.
         */
        @Override
        public void run() {
            while (true) {
                PartitionLoadTask task = this.taskQueue.poll();
                if (task != null) {
                    try {
                        logger.info("workerName={}, load path={}", getWorkerName(), task.toString());
                        processTask(task);
                        this.processedCount++;
                    } catch (Exception e) {
                        hasFailure = true;
                        logger.error(
                                "threads={},finishWhenPollNothing={}, threads finish unexpectedly, for failing to process task={}",
                                workerName,
                                finishWhenPollNothing,
                                task.toString(),
                                e);
                        break;
                    }
                } else {
                    if (this.shouldFinishWhenEmpty()) {
                        logger.info("threads={}, finishWhenPollNothing={}, finish now.", workerName, finishWhenPollNothing);
                        break;
                    } else {
                        // Waits 3 seconds before polling again while the finish flag is still
                        // unset.
                        Timer.sleepMillisecond(3000L);
                    }
                }
            }
        }

        /**
         * Meant to be read after the thread has been joined, when the counters no longer change.
         */
        public String getReport() {
            return "{" +
                    "workerName=" + workerName +
                    ", hasFailure=" + hasFailure +
                    ", processedCount=" + processedCount +
                    '}';
        }
    }

}
