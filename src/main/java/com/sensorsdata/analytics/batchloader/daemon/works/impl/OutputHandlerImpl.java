/*
 * Loads batch output into the project's ROS physical table by turning it into one logged command
 * transaction run by TxnRunner. Call init (or setRosTable) first: every handler reads rosTable for
 * its HDFS root and table ids. Each handler works out the rosTable/day/bucket directories it
 * touches and picks a snapshot name per directory. It then builds Impala partition statements and
 * MySQL row-count statements, makes the directories snapshottable right away, and appends commands
 * to a CmdBuilder in a fixed order before running them. The profile handler skips files and
 * snapshots and only updates counts and done flags.
 */
package com.sensorsdata.analytics.batchloader.daemon.works.impl;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.sql.BatchAlterSqlGenerator;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.StringListArg;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.StringPairListArg;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotUtil;
import com.sensorsdata.analytics.batchloader.daemon.utils.EventPartitionTool;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.eventprocessor.ManifestDeserializer;
import com.sensorsdata.analytics.batchloader.eventprocessor.ManifestRecordBuffer;
import com.sensorsdata.analytics.batchloader.utils.DirectoryNameComparator;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.db.bean.HdfsImporterBean;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.DataSourceDao;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class OutputHandlerImpl {

  private static final Logger logger = LoggerFactory.getLogger(OutputHandlerImpl.class);

  private final Integer projectId;
  private final HDFSClient hdfsClient;

  private final GlobalConfigInfo globalConfigInfo;
  private final BatchLoaderConfigInfo batchLoaderConfigInfo;
  /**
   * Target physical table, mutable and shared by all handlers; it stays null until init or
   * setRosTable runs, so a handler called before then fails on its first getHdfsPath.
   */
  private PhysicalTableBean rosTable;

  public OutputHandlerImpl(Integer projectId, BatchLoaderJob job) {
    this.projectId = projectId;
    this.hdfsClient = job.getHdfsClient();
    this.globalConfigInfo = job.getGlobalConfigInfo();
    this.batchLoaderConfigInfo = job.getBatchLoaderConfigInfo();

  }

  public void setRosTable(PhysicalTableBean table) {
    this.rosTable = table;
  }

  public String getRosTableHdfsPath() {
    return rosTable.getHdfsPath();
  }

  /**
   * The merged data already lies under the ROS root, so unlike loadOutputDirectories no move
   * command is added. Row-count deltas come from the manifests themselves rather than from
   * manifest files on HDFS.
   */
  public void handleEventMergerOutput(Set<PartitionManifest> partitionManifests, int round) throws Exception {

    // Keyed by target directory, so two manifests for the same day and bucket get one snapshot
    // entry. The TreeMap also gives the snapshot and alter lists a sorted, repeatable order.
    // Example: manifests (day 100, bucket 2) and (100, 2) give one key, root/100/2.
    TreeMap<String, ImmutablePair<String, String>> pathForSnapshotMap = new TreeMap<>();
    for (PartitionManifest manifest: partitionManifests) {

      String swapDirPath = Paths.get(rosTable.getHdfsPath(), String.valueOf(manifest.getDayId()),
          String.valueOf(manifest.getEventBucketId())).toString();

      if (pathForSnapshotMap.containsKey(swapDirPath)) {
        continue;
      }
      // The snapshot name is fixed here, before the transaction is built, so the snapshot command
      // and the statements built from snapshotsToMake use the same name.
      pathForSnapshotMap.put(swapDirPath, ImmutablePair.of(swapDirPath, createUniqueSnapshotName(swapDirPath)));
    }

    List<ImmutablePair<String, String>> snapshotsToMake = new ArrayList<>(pathForSnapshotMap.values());
    List<String> batchAlterSqlList = BatchAlterSqlGenerator.getBatchAlterSqlList(snapshotsToMake, rosTable);
    List<String> batchUpdatePartitionSqlList = buildRowCountUpdateSqls(buildRowCountBuffer(partitionManifests), rosTable);

    logger.debug("snapshotsToMake = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(snapshotsToMake));
    logger.debug("batchAlterSqlList = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchAlterSqlList));
    logger.debug("batchUpdatePartitionSqlList={}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchUpdatePartitionSqlList));

    final CmdBuilder builder = new CmdBuilder();
    builder.newList();

    // make snapshot
    createSnapshots(snapshotsToMake);

    // createSnapshots above runs at once, outside the transaction, and only ensures each directory
    // exists and is snapshottable. This command, which comes before the alter statements, is the
    // one that takes the named snapshots.
    addCmd(builder, "make snapshots", "false", "hdfs_make_snapshot_batch",
        StringPairListArg.serialize(snapshotsToMake));

    // alter add partition for snapshots
    int n = 0;
    // One impala_sql command per generated statement; the numbered description tells them apart in
    // the transaction log.
    for (String sql : batchAlterSqlList) {
      addCmd(builder, String.format("batch alter cmd %d", n),
          "false", "impala_sql", sql);
      ++n;
    }

    // update impala/ros partition status
    n = 0;
    // MySQL partition and record-count updates are queued after the Impala alter commands.
    for (String sql : batchUpdatePartitionSqlList) {
      addCmd(builder, String.format("batch update partition and record count %d", n),
          "false", "mysql_sql", sql);
      ++n;
    }

    builder.doneList();

    // Only the name carries round; each handler call runs its whole command list as one
    // transaction.
    runLoadTxn(builder, "direct ros load", round);
  }

  /**
   * Expects each source path to hold event/<statement dir>/<partition dir>, where each partition
   * dir name parses to a day and bucket, plus an event_load_done flag path beside it. Files from
   * each partition dir move into rosTable/day/bucket. dataSourceType chooses the manifest location
   * and whether hdfs_importer status rows are updated.
   */
  private void loadOutputDirectories(final List<String> batchDirectRosLoadSourcePath,
                                     final String dataSourceType, int round) throws Exception {
    List<ImmutablePair<String, String>> dirPairsToMoveFiles = new ArrayList<>();
    TreeMap<String, ImmutablePair<String, String>> pathForSnapshotMap = new TreeMap<>();
    List<String> loadDoneFilePaths = new ArrayList<>();
    List<Long> dataLoadSessionIdList = new ArrayList<>();

    for (String batchDirectRosLoadPath : batchDirectRosLoadSourcePath) {

      if (dataSourceType.equals("HDFSImporter")) {
        // For HDFSImporter, the session id comes from the name of the source path's grandparent
        // directory; see parseSessionId.
        dataLoadSessionIdList.add(parseSessionId(new Path(batchDirectRosLoadPath).getParent().getParent().getName()));
      }

      final String batchEventDirectoryPath = Paths.get(batchDirectRosLoadPath, "event").toString();
      loadDoneFilePaths.add(Paths.get(batchDirectRosLoadPath, "event_load_done").toString());

      final List<String> partitionStatementFileDirs = hdfsClient.listDirectoriesInPath(batchEventDirectoryPath);

      for (String partitionStatementDirPath : partitionStatementFileDirs) {

        List<String> partitionStartDirs = hdfsClient.listDirectoriesInPath(partitionStatementDirPath);

        for (String partitionStartDir : partitionStartDirs) {
          // A null result means the directory name is not a day/bucket partition. The directory is
          // logged, the shutdown phase is started, and it is skipped, so its files are neither
          // moved nor snapshotted, but the loop still goes on over the remaining directories.
          final ImmutablePair<Integer, Integer> dayBucketIdPair = EventPartitionTool.parse(partitionStartDir);
          if (null == dayBucketIdPair) {
            String msg = String.format("bad partition dir of hdfs importer, path=%s, targetTable=%s, projectId=%d",
                partitionStartDir, rosTable.getTableName(), projectId);
            logger.error(msg);
            Terminator.beginShutdownPhase(msg);
            continue;
          }

          final String dayIdDirectoryPath = Paths.get(rosTable.getHdfsPath(),
              String.valueOf(dayBucketIdPair.getLeft()), String.valueOf(dayBucketIdPair.getRight())).toString();

          // Every partition directory gets its own move pair, even when several map to the same
          // target; only the snapshot entries are deduplicated below.
          dirPairsToMoveFiles.add(ImmutablePair.of(partitionStartDir, dayIdDirectoryPath));

          if (pathForSnapshotMap.containsKey(dayIdDirectoryPath)) {
            continue;
          }
          pathForSnapshotMap.put(dayIdDirectoryPath, ImmutablePair.of(dayIdDirectoryPath, createUniqueSnapshotName(dayIdDirectoryPath)));
        }

      }

    }

    List<ImmutablePair<String, String>> snapshotsToMake = new ArrayList<>(pathForSnapshotMap.values());
    List<String> batchAlterSqlList = BatchAlterSqlGenerator.getBatchAlterSqlList(snapshotsToMake, rosTable);
    // Counts come from manifest files under the source paths, not from the directories listed
    // above. A source with no manifest directory adds nothing.
    List<String> batchUpdatePartitionSqlList = buildRowCountUpdateSqls(readManifestBuffer(batchDirectRosLoadSourcePath, dataSourceType), rosTable);

    logger.debug("batchDirectRosLoadSourcePath = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchDirectRosLoadSourcePath));
    logger.debug("dirPairsToMoveFiles = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(dirPairsToMoveFiles));
    logger.debug("snapshotsToMake = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(snapshotsToMake));
    logger.debug("batchAlterSqlList = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchAlterSqlList));
    logger.debug("batchUpdatePartitionSqlList = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchUpdatePartitionSqlList));
    logger.debug("loadDoneFilePaths = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(loadDoneFilePaths));

    final CmdBuilder builder = new CmdBuilder();
    builder.newList();

    // hdfs_importer rows are set to RUNNING before any file moves and to SUCCESS only after the
    // done flags are touched. Both statements touch only rows whose event_job_status is SUCCESS.
    if (dataSourceType.equals("HDFSImporter")) {
      List<String> sqls = buildHdfsImporterStatusSqls(HdfsImporterBean.HdfsImporterStatus.RUNNING, dataLoadSessionIdList);
      int n = 0;
      for (String sql : sqls) {
        addCmd(builder, String.format("update hdfs importer data load status %d", n),
            "false", "mysql_sql", sql);
        ++n;
      }
    }

    // move files
    addCmd(builder, "hdfs files load", "false", "hdfs_move_files_in_dir_batch",
        StringPairListArg.serialize(dirPairsToMoveFiles));

    // make snapshot
    createSnapshots(snapshotsToMake);
    // Queued after the move command in the list, so the snapshot of each target directory follows
    // the file move into it.
    addCmd(builder, "make snapshots", "false", "hdfs_make_snapshot_batch",
        StringPairListArg.serialize(snapshotsToMake));

    // alter add partition for snapshots
    int n = 0;
    for (String sql : batchAlterSqlList) {
      addCmd(builder, String.format("batch alter cmd %d", n),
          "false", "impala_sql", sql);
      ++n;
    }

    // update impala/ros partition status
    n = 0;
    for (String sql : batchUpdatePartitionSqlList) {
      addCmd(builder, String.format("batch update partition and record count %d", n),
          "false", "mysql_sql", sql);
      ++n;
    }

    // kudu fresh statistics track
    addCmd(builder, "fresh kudu track statistic", "false", "kudu_track_statistic",
        StringListArg.serialize(batchDirectRosLoadSourcePath), dataSourceType);

    // Done flags are touched after all data, snapshot, partition and statistics commands, one
    // empty file per source path.
    addCmd(builder, "touch load done flag", "false", "hdfs_touch_empty_files_batch",
        StringListArg.serialize(loadDoneFilePaths));

    // Mirrors the RUNNING update above with the same session ids, as the final commands of the
    // list.
    if (dataSourceType.equals("HDFSImporter")) {
      List<String> sqls = buildHdfsImporterStatusSqls(HdfsImporterBean.HdfsImporterStatus.SUCCESS, dataLoadSessionIdList);
      int i = 0;
      for (String sql : sqls) {
        addCmd(builder, String.format("update hdfs importer data load status %d", i),
            "false", "mysql_sql", sql);
        ++i;
      }
    }

    builder.doneList();

    runLoadTxn(builder, "direct ros load", round);
  }

  /**
   * The dataSourceType string passed here decides the manifest path lookup and the statistics
   * command argument.
   */
  public void handleKafkaConsumerOutputEvent(final List<String> batchDirectRosLoadSourcePath, int round) throws Exception {
    loadOutputDirectories(batchDirectRosLoadSourcePath, "KafkaConsumerEventOutput", round);
  }

  /**
   * Only this source type adds the hdfs_importer status commands and parses session ids from
   * paths.
   */
  public void handleHdfsImporterOutput(final List<String> batchDirectRosLoadSourcePath, int round) throws Exception {
    loadOutputDirectories(batchDirectRosLoadSourcePath, "HDFSImporter", round);
  }

  /**
   * Profile output needs no file moves, snapshots or Impala partitions. Only record and partition
   * counts, the Kudu statistics command and profile_processor_done flags are queued.
   */
  public void handleKafkaConsumerOutputProfile(final List<String> batchProfileLoadSourcePath, int round) throws Exception {
    List<String> loadDoneFilePaths = new ArrayList<>();

    for (String profileLoadPath : batchProfileLoadSourcePath) {
      loadDoneFilePaths.add(Paths.get(profileLoadPath, "profile_processor_done").toString());
    }

    List<String> batchUpdatePartitionSqlList = buildRowCountUpdateSqls(
        readManifestBuffer(batchProfileLoadSourcePath, "KafkaConsumerProfileOutput"), rosTable);

    logger.debug("batchProfileLoadSourcePath = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchProfileLoadSourcePath));
    logger.debug("batchUpdatePartitionSqlList = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batchUpdatePartitionSqlList));
    logger.debug("loadDoneFilePaths = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(loadDoneFilePaths));

    final CmdBuilder builder = new CmdBuilder();
    builder.newList();

    // update record counts
    int n = 0;
    for (String sql : batchUpdatePartitionSqlList) {
      addCmd(builder, String.format("batch update record count %d", n),
          "false", "mysql_sql", sql);
      ++n;
    }

    // kudu fresh statistics track
    addCmd(builder, "fresh kudu track statistic", "false", "kudu_track_statistic",
        StringListArg.serialize(batchProfileLoadSourcePath), "KafkaConsumerProfileOutput");

    addCmd(builder, "touch load done flag", "false", "hdfs_touch_empty_files_batch",
        StringListArg.serialize(loadDoneFilePaths));

    builder.doneList();

    runLoadTxn(builder, "profile load", round);
  }

  /**
   * create snapshots
   */
  private void createSnapshots(List<ImmutablePair<String, String>> snapshotsToMake) throws Exception {
    // No snapshot is taken here. Each step checks before acting: mkdir only when the path is
    // missing, allowSnapshot only when the directory is not yet snapshottable. So running the
    // block again through WithRetry.call does no harm.
    for (ImmutablePair<String, String> snapshot : snapshotsToMake) {
      final String snapshotDirectory = snapshot.getLeft();
      final String snapshotName = snapshot.getRight();

      WithRetry.call(3, 5_000L,
          String.format("create snapshot (%s, %s)", snapshotDirectory, snapshotName),
          () -> {
            if (!this.hdfsClient.exists(snapshotDirectory)) {
              this.hdfsClient.mkdirIfNotExist(snapshotDirectory, 3);
            }

            if (!this.hdfsClient.isSnapshottable(snapshotDirectory)) {
              AllowSnapshotUtil.allowSnapshot(this.globalConfigInfo,
                  this.batchLoaderConfigInfo,
                  snapshotDirectory);
            }
          });
    }
  }

  /**
   * The CmdBuilder call order is newCmd, desc, op, chk, doneCmd, and it must come between newList
   * and doneList. Every caller in this class passes "false" as chk, and args are already
   * serialized strings.
   */
  private void addCmd(CmdBuilder builder, String desc, String chk, String op,
                      String... args) {
    builder.newCmd();
    builder.desc(desc);
    builder.op(op, args);
    builder.chk(chk);
    builder.doneCmd();
  }

  /**
   * Resolves the project's type-0 logical table, then requires exactly one PARQUET physical table
   * for it. Zero or several both throw, and the field stays unchanged.
   */
  public void init() throws Exception {
    TableDao tableDao = new TableDao();
    PhysicalTableDao physicalTableDao = new PhysicalTableDao();

    // This local shadows the rosTable field; the field is only assigned at the end, once the
    // physical table is confirmed.
    TableBean rosTable = tableDao.getTableByProjectAndTypeFirst(projectId, 0);
    if (null == rosTable) {
      throw new Exception("rosTable is not exist for projectId " + projectId);
    }

    List<PhysicalTableBean> physicalTableBeans = physicalTableDao
        .getPhysicalTablesByIdAndFormat(rosTable.getId(), "PARQUET");

    if (physicalTableBeans.size() != 1) {
      String msg = String.format("Get parquet physical table by logicalTableId=%d, size=%d",
          rosTable.getId(), physicalTableBeans.size());
      logger.error(msg);
      throw new Exception(msg);
    }

    this.rosTable = physicalTableBeans.get(0);
  }

  /**
   * Each run gets a new DAO and a fresh FunctionContext. The log name reads, for example, "direct
   * ros load, projectId = 5 roundTime = 3".
   */
  private void runLoadTxn(CmdBuilder builder, String name, int round) throws Exception {
    LoaderTxnLogDao logDao = new LoaderTxnLogDao();
    TxnRunner.writeLogAndRun(logDao, FunctionContext.newInstance(),
        name + ", projectId = " + projectId + " roundTime = " + round, builder.getList());
  }

  /**
   * The name is derived from the current time. If the directory already has a snapshot with that
   * name, "-<same millis>" is appended: a clash on name N yields "N-<millis>".
   */
  private String createUniqueSnapshotName(String dirPath) throws IOException {
    final long currentTimeMillis = System.currentTimeMillis();
    String snapshotName = DirectoryNameComparator.makeSnapshotName(currentTimeMillis);
    if (this.hdfsClient.listSnapshots(dirPath).contains(snapshotName)) {
      snapshotName = String.format("%s-%d", snapshotName, currentTimeMillis);
    }
    return snapshotName;
  }

  /**
   * Returns the partition statement, then one record-count statement per key. The partition
   * statement is left out when its map is empty.
   */
  private List<String> buildRowCountUpdateSqls(final ManifestRecordBuffer manifestRecordBuffer,
                                               final PhysicalTableBean rosTable) {
    List<String> sqls = new ArrayList<>();

    final String partitionSql = buildPartitionUpdateSql(manifestRecordBuffer.getPartitionRowCountMap(), rosTable);
    if (partitionSql != null) {
      sqls.add(partitionSql);
    }
    sqls.addAll(buildRecordCountUpdateSqls(manifestRecordBuffer.getRecordCountMap()));
    return sqls;
  }

  /**
   * Each manifest's day and bucket become a partition statement key, and its rowCountDelta is
   * passed to the buffer under that key.
   */
  private ManifestRecordBuffer buildRowCountBuffer(final Set<PartitionManifest> partitionManifests) {
    final ManifestRecordBuffer manifestRecordBuffer = new ManifestRecordBuffer();
    for (PartitionManifest partitionManifest : partitionManifests) {
      final String partitionStatement = PartitionUtil
          .getStatementByPartition(partitionManifest.getDayId(), partitionManifest.getEventBucketId());
      manifestRecordBuffer.updatePartitionRowCount(partitionStatement, partitionManifest.getRowCountDelta());
    }

    return manifestRecordBuffer;
  }

  /**
   * For each source path, the manifest directory is resolved by source type. A missing directory
   * is logged, created, and then skipped, so that source adds no counts.
   */
  private ManifestRecordBuffer readManifestBuffer(final List<String> allLoadedTables,
                                                  final String dataSourceType) throws Exception {
    final ManifestRecordBuffer manifestRecordBuffer = new ManifestRecordBuffer();
    for (String table : allLoadedTables) {
      final String manifestDir = ManifestDeserializer.getManifestPath(table, dataSourceType);
      if (manifestDir == null || !this.hdfsClient.exists(manifestDir)) {
        logger.warn("manifest path not exists, path={}", manifestDir);
        this.hdfsClient.mkdirIfNotExist(manifestDir, 3);
        continue;
      }
      // One manifest file can hold record counts, partition counts, both or neither; a null from a
      // deserializer means that part is absent and is skipped.
      for (String fileName : this.hdfsClient.listFileNamesInPath(manifestDir)) {
        final Map<Integer, DataSourceCountBean.CountEntry> recordCountMap =
            ManifestDeserializer.deserializeRecordCount(Paths.get(manifestDir, fileName).toString(), this.hdfsClient);
        if (null != recordCountMap) {
          addRecordCounts(recordCountMap, manifestRecordBuffer);
        }
        final List<Map<String, Long>> partitionCountList =
            ManifestDeserializer.deserializeTablePartition(Paths.get(manifestDir, fileName).toString(), this.hdfsClient);
        if (null != partitionCountList) {
          addPartitionManifests(partitionCountList, manifestRecordBuffer);
        }
      }
    }
    return manifestRecordBuffer;
  }

  private void addRecordCounts(final Map<Integer, DataSourceCountBean.CountEntry> recordCountMap,
                               final ManifestRecordBuffer manifestRecordBuffer) {
    for (Map.Entry<Integer, DataSourceCountBean.CountEntry> entry : recordCountMap.entrySet()) {
      // Only the write count of each entry is used; the map key is passed on as the record_count
      // project id.
      manifestRecordBuffer.updateRecordCount(entry.getKey(), entry.getValue().getWrite());
    }
  }

  private void addPartitionManifests(final List<Map<String, Long>> partitionCountList,
                                     final ManifestRecordBuffer manifestRecordBuffer) {
    for (Map<String, Long> item : partitionCountList) {
      // Entries with a missing key or a null value are logged and skipped one by one, so the other
      // entries in the same file still count.
      if (!item.containsKey("day") || !item.containsKey("event_bucket") || !item.containsKey("count")) {
        logger.error("bad table partition manifest, item.keys=[{}]", Joiner.on(",").join(item.keySet()));
        continue;
      }
      final Long dayOrigin = item.get("day");
      final Long eventBucketOrigin = item.get("event_bucket");
      final Long countDelta = item.get("count");
      if (null == dayOrigin || eventBucketOrigin == null || countDelta == null) {
        logger.error("bad table partition manifest, dayOrigin={}, eventBucketOrigin={}, countDelta={}",
            dayOrigin, eventBucketOrigin, countDelta);
        continue;
      }
      // Math.toIntExact throws ArithmeticException if day or bucket is outside int range, which
      // aborts the whole read.
      final Integer dayId = Math.toIntExact(dayOrigin);
      final Integer eventBucketId = Math.toIntExact(eventBucketOrigin);
      manifestRecordBuffer.updatePartitionRowCount(PartitionUtil.getStatementByPartition(dayId, eventBucketId), countDelta);
    }
  }

  /**
   * Builds a single multi-row upsert, or null when there is nothing to write. A new row gets
   * storage_type 0 and status 1, and an existing row adds the new count to row_count. Example:
   * {stmt(100,2) -> 50} gives the tuple (tableId, 100, 2, "now", 0, 1, 50), and a present row
   * grows by 50. Every tuple shares one timestamp.
   */
  private String buildPartitionUpdateSql(final Map<String, Long> partitionRowCountMap,
                                         final PhysicalTableBean rosTable) {
    if (partitionRowCountMap.isEmpty()) {
      return null;
    }

    final String nowString = DateFormat.DEFAULT_DATETIME_FORMAT.format(System.currentTimeMillis());
    // Collecting to a Set leaves the tuple order unspecified; the map keys differ, so no tuple is
    // lost.
    final String valuesString = Joiner.on(", ").
        join(partitionRowCountMap.entrySet().stream()
            .map(item -> String.format("(%d, %d, %d, \"%s\", 0, %d, %d)",
                rosTable.getLogicalTableId(), PartitionUtil.getDayBucketPairByPartitionStatement(item.getKey()).left,
                PartitionUtil.getDayBucketPairByPartitionStatement(item.getKey()).right,
                nowString, 1, item.getValue()))
            .collect(Collectors.toSet()));
    String getUpdatePartitionSql = String.format("INSERT into table_partition(`table_id`, `day`, `event_bucket`, `update_time`, " +
            "`storage_type`, `status`, `row_count`) values %s " +
            "on duplicate key update update_time=\"%s\", row_count=row_count+values(row_count)",
        valuesString, nowString);
    logger.info("getUpdatePartitionSql = {}", getUpdatePartitionSql);
    return getUpdatePartitionSql;
  }

  /**
   * One UPDATE per project id, counted as the WRITE type. Example: {5 -> 120} adds 120 to the
   * write counter of project 5. A missing record_count row is left as it is, since an UPDATE with
   * no match changes nothing.
   */
  private List<String> buildRecordCountUpdateSqls(final Map<Integer, Long> recordCountMap) {
    if (recordCountMap.isEmpty()) {
      return new ArrayList<>();
    }

    final List<String> updateRecordCountSqls = recordCountMap.entrySet().stream()
        .map(item -> String.format("UPDATE `record_count` SET `count` = `count` + %d, `update_time` = CURRENT_TIMESTAMP WHERE `project_id` = %d AND `type` = %d",
            item.getValue(), item.getKey(), DataSourceDao.RecordCountType.WRITE.ordinal()))
        .collect(Collectors.toList());
    logger.info("getUpdateRecordCountSql = {}", updateRecordCountSqls);
    return updateRecordCountSqls;
  }

  /**
   * One status UPDATE per session id, in list order; an empty list yields no statements.
   */
  private List<String> buildHdfsImporterStatusSqls(HdfsImporterBean.HdfsImporterStatus status, List<Long> sessionIdList) {
    List<String> sqlList = new ArrayList<>();
    for (Long sessionId: sessionIdList) {
      String sql = String.format("UPDATE hdfs_importer SET event_data_load_status='%s' WHERE session_id=%d AND event_job_status='%s'",
          status.toString(), sessionId, HdfsImporterBean.HdfsImporterStatus.SUCCESS.toString());
      sqlList.add(sql);
    }

    return sqlList;
  }

  /**
   * Takes the second token of the name split on '-' (StringUtils.split drops empty tokens).
   * Example: "import-42" gives 42. A name without '-' throws ArrayIndexOutOfBoundsException, and a
   * non-numeric token throws NumberFormatException.
   */
  private long parseSessionId(String dirName) {
    return Long.parseLong(StringUtils.split(dirName, '-')[1]);
  }
}
