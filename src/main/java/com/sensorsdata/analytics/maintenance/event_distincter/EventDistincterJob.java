/*
 * Runs a maintenance pass over one project's Parquet event table, one day and event-bucket
 * partition at a time, using Hadoop MapReduce. The pass either deletes events by name, source
 * library or hour, deduplicates events, or reprocesses patch files on their own. run first calls
 * parseArgs, which fills the option fields and looks up the project and its physical table. It
 * then calls runJobs, which collects the partitions to process and writes a manifest directly for
 * any partition that can be dropped whole. The remaining partitions are batched, either into
 * map-only jobs or into a single reducer job for a large partition. After each job a manifest with
 * the row-count delta is written per partition, and the output is moved under .merged/day/bucket.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquetinputformat.EventDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.utils.ParquetReaderCalculator;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.PartitionUtil;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobBase;
import com.sensorsdata.analytics.maintenance.utils.EventMergerPartitionSplitEstimateUtil;
import com.sensorsdata.analytics.maintenance.utils.ProgressManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;
import shaded.com.google.common.base.Splitter;
import shaded.org.apache.commons.cli.CommandLine;
import shaded.org.apache.commons.cli.CommandLineParser;
import shaded.org.apache.commons.cli.DefaultParser;
import shaded.org.apache.commons.cli.HelpFormatter;
import shaded.org.apache.commons.cli.Options;

/**
 * One instance holds the options of a single run together with the clients passed in. Every step
 * after parseArgs reads those option fields, so parseArgs must run first.
 */
public class EventDistincterJob extends MaintenanceJobBase {
  private static final Logger logger = LoggerFactory.getLogger(EventDistincterJob.class);

  /**
   * Keys under which option values are copied into each job's Configuration, so the mapper and
   * reducer classes can read them. DELETE_EVENT_HOURS holds the normalized comma-joined hour list
   * built by parseDeleteHours, not the raw option text.
   */
  static final String DELETE_EVENT_NAMES = "toBeDeleteEventNames";
  static final String DELETE_LIB_NAMES = "toBeDeleteLibNames";
  static final String DELETE_EVENT_HOURS = "toBeDeleteEventHours";
  static final String IS_EVENT_DISTINCT = "isEventDistinct";
  static final String CONF_SA_PROPERTIES = "sa.properties";
  /**
   * Counter group whose counters are all logged after each job. runJobs looks up per-partition
   * counters in the same group by its literal name.
   */
  static final String COUNTER_GROUP = "EVENT_DISTINCTER";
  private Integer projectId = null;
  private String projectName = null;
  /**
   * Inclusive day-id bounds computed by DateTimeUtil.calcDayId. collectPartitions drops any
   * partition whose day id falls outside them.
   */
  private Integer startDayId = null;
  private Integer endDayId = null;
  /**
   * Normalized hour list such as "1,4,5,6", or null when no hour deletion was requested.
   */
  private String deleteHours = null;
  private String deleteEvents = null;
  // 需要删除的事件或者需要去重的事件，只是用于根据配置条件判断整个 partition 是否全部删除
  private Map<Integer, Boolean> eventBucketIdMap;
  /**
   * Raw comma-separated library list, passed unchanged to the job configuration.
   */
  private String deleteLibs = null;
  private Boolean isDistinct = false;
  /**
   * Upper bound on how many small partitions share one map-only job. A large partition always gets
   * a job of its own.
   */
  private Integer maxTaskNum = 1;
  private PhysicalTableBean targetTable;
  /**
   * Only consulted when isDistinct is true. An empty set means every bucket is deduplicated.
   */
  private Set<Integer> distinctEventBucketIdSet;
  private String customProcessorClassName = null;
  /**
   * When set, only .patch files are processed, and no other operation may be combined with it.
   */
  private Boolean dealWithPatchFile = false;
  /**
   * Partition size threshold in bytes, summed from file lengths. A partition at or above it runs
   * alone in a reducer job.
   */
  private Long minPartitionFileSizeWithReduce;

  private BatchLoaderConfigInfo batchLoaderConfigInfo;
  private MetaClient metaClient;
  private HDFSClient hdfsClient;
  private LoaderImpalaClient impalaClient;
  private Configuration baseJobConf;

  /**
   * These three fields are written by runJobs and read by getProgress, which may be called from
   * another thread.
   */
  private ProgressManager progressManager;
  private Job mrJob;
  private boolean isJobSubmitted;

  public EventDistincterJob(BatchLoaderConfigInfo batchLoaderConfigInfo,
      MetaClient metaClient,
      HDFSClient hdfsClient,
      LoaderImpalaClient impalaClient,
      Configuration configuration) {
    this.batchLoaderConfigInfo = batchLoaderConfigInfo;
    this.metaClient = metaClient;
    this.hdfsClient = hdfsClient;
    this.impalaClient = impalaClient;
    // A private copy of the caller's Configuration. Each job copies it again, so per-job settings
    // never carry over from one batch to the next.
    this.baseJobConf = new Configuration(configuration);
    // Both collections start empty, which means no bucket filter in shouldSkipBucket.
    this.eventBucketIdMap = new HashMap<>();
    this.distinctEventBucketIdSet = new HashSet<>();
    this.isJobSubmitted = false;
  }

  @Override
  public int run(String[] args) throws Exception {
    // Exit codes: -1 for bad arguments or a failed lookup, -2 for a failure while running, 0 for
    // success.
    try {
      parseArgs(args);
    } catch (Exception e) {
      logger.error("event distincter init fail", e);
      return -1;
    }

    try {
      logger.info("Start to run event distincter");
      runJobs(targetTable, projectId);
      logger.info("Finish to run event distincter");
    } catch (Exception e) {
      logger.error("eventDistincter run fail", e);
      return -2;
    }

    return 0;
  }

  /**
   * Fills the option fields in a fixed order: the project id must exist before the event-bucket
   * lookup and the physical-table lookup. Every failure is reported as an exception after usage
   * has been printed.
   */
  private void parseArgs(String[] args) throws Exception {
    CommandLineParser parser = new DefaultParser();
    Options options = new Options();

    options.addOption("h", "help", false, "Print help.");
    options.addOption("project", "project", true, "[可选]项目名称,默认为默认项目");
    options.addOption("start_date", "start_date", true, "[必须]事件的开始日期, 格式为yyyy-MM-dd");
    options.addOption("end_date", "end_date", true, "[必须]事件的结束日期, 格式为yyyy-MM-dd");
    options.addOption("delete_hours", "delete_hours", true, "[可选],需要删除的时间的小时数 格式为1,[4-5]");
    options.addOption("delete_events", "delete_events", true, "[可选]需要删除的事件名称,多个事件之间使用逗号分隔");
    options.addOption("distinct_bucket_id", "distinct_bucket_id", true, "[可选]需要去重的事件分桶编号，多个使用逗号分隔");
    options.addOption("delete_libs", "delete_libs", true, "[可选]需要删除的事件来源,如iOS,BatchImporter, NULL等,多个来源之间使用逗号分隔");
    options.addOption("is_distinct", "is_distinct", true, "[可选]是否进行数据去重,默认为否");
    options.addOption("deal_with_patch_file", "deal_with_patch_file", false, "[可选]是否单独处理 patch 文件,默认为否");
    options.addOption("max_task_num", "max_task_num", true, "[可选]并发执行的Task个数,默认为5");
    options.addOption("custom_processor_class_name", "custom_processor_class_name", true, "[可选]自定义 processor 类名");
    options.addOption("min_partition_file_size_with_reduce", "min_partition_file_size_with_reduce", true, "[可选]job从mapper方式切换到mapper with reducer方式的最小partition大小");

    try {
      CommandLine line = parser.parse(options, args);
      if (line.hasOption("help")) {
        // Help goes through the catch block below, which prints usage and rethrows, so run returns
        // -1 for it.
        throw new Exception("help");
      }
      if (line.hasOption("project")) {
        projectName = line.getOptionValue("project");
      } else {
        projectName = "default";
      }

      // A project name with no matching row throws here, before any date is parsed.
      projectId = findProjectId(projectName);

      DateTimeFormatter dayFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

      if (line.hasOption("start_date")) {
        // DateTime.parse throws when the text does not match yyyy-MM-dd, which ends in the usage
        // path below.
        DateTime startDate = DateTime.parse(line.getOptionValue("start_date"), dayFormatter);
        startDayId = DateTimeUtil.calcDayId(startDate.toLocalDateTime());
        logger.info("start from day id = {}", startDayId);
      } else {
        throw new Exception("未指定开始日期");
      }

      if (line.hasOption("end_date")) {
        DateTime endDate = DateTime.parse(line.getOptionValue("end_date"), dayFormatter);
        endDayId = DateTimeUtil.calcDayId(endDate.toLocalDateTime());
        logger.info("end to day id = {}", endDayId);
      } else {
        throw new Exception("未指定结束日期");
      }

      if (line.hasOption("delete_hours")) {
        String hours = line.getOptionValue("delete_hours");
        parseDeleteHours(hours);
        logger.info("delete event from hours: {}", hours);
      }

      if (line.hasOption("delete_events")) {
        deleteEvents = line.getOptionValue("delete_events");
        logger.info("to be delete event: {}", deleteEvents);
        // Needs projectId to have been set already, and throws on any event name unknown to the
        // project.
        eventBucketIdMap = buildDeleteEventBucketMap(deleteEvents);
      }

      if (line.hasOption("distinct_bucket_id")) {
        String distinctEventBucketIds = line.getOptionValue("distinct_bucket_id");
        // Each item must be a plain integer. Integer.parseInt throws on anything else, including
        // surrounding spaces, and that failure reaches the catch block.
        Splitter.on(",").split(distinctEventBucketIds).forEach(id -> {
          distinctEventBucketIdSet.add(Integer.parseInt(id));
        });
        logger.info("to be distinct bucket: {}", distinctEventBucketIds);
      }

      if (line.hasOption("delete_libs")) {
        deleteLibs = line.getOptionValue("delete_libs");
        logger.info("to be delete libs: {}", deleteLibs);
      }

      if (line.hasOption("is_distinct")) {
        // Any value other than "true", compared case-insensitively, leaves deduplication off.
        isDistinct = line.getOptionValue("is_distinct").equalsIgnoreCase("true");
        logger.info("do event distinct: {}", isDistinct);
      }

      if (line.hasOption("custom_processor_class_name")) {
        customProcessorClassName = line.getOptionValue("custom_processor_class_name");
        logger.info("custom processor class name: {}", customProcessorClassName);
      }

      if (line.hasOption("min_partition_file_size_with_reduce")) {
        minPartitionFileSizeWithReduce = Long.parseLong(line.getOptionValue("min_partition_file_size_with_reduce"));
        logger.info("min partition file size with reduce: {}", minPartitionFileSizeWithReduce);
      } else {
        // When the option is absent, the threshold comes from the loader configuration.
        minPartitionFileSizeWithReduce = batchLoaderConfigInfo.getEventDistincterMinPartitionSizeWithReducer();
      }

      if (line.hasOption("max_task_num")) {
        maxTaskNum = Integer.parseInt(line.getOptionValue("max_task_num"));
        // A zero or negative value becomes 5, while an absent option takes the concurrency value
        // from the configuration.
        if (maxTaskNum <= 0) {
          maxTaskNum = 5;
        }
      } else {
        maxTaskNum = batchLoaderConfigInfo.getEventMergerConcurrenceNum();
      }

      if (line.hasOption("deal_with_patch_file")) {
        dealWithPatchFile = true;
      }

      logger.info("max_task_num = {}", maxTaskNum);
      // Resolved after projectId because the lookup uses it.
      targetTable = getPhysicalTable();

      // Patch mode excludes every other operation. Otherwise at least one of delete_events,
      // delete_libs, delete_hours or is_distinct=true is required, so distinct_bucket_id alone is
      // rejected.
      if (dealWithPatchFile) {
        if (deleteEvents != null || deleteLibs != null || isDistinct || deleteHours != null) {
          throw new Exception("处理 patch 文件操作不能和其它操作同时进行");
        }
      } else if (deleteEvents == null && deleteLibs == null && !isDistinct && deleteHours == null) {
        throw new Exception("未指定任何操作");
      }
    } catch (Exception e) {
      // Usage is printed for every failure in this block, including lookup errors, and the cause
      // is wrapped in a new Exception.
      HelpFormatter helpFormatter = new HelpFormatter();
      helpFormatter.printHelp("event-distincter", "\n", options, "\n", true);
      throw new Exception(e);
    }
  }

  /**
   * Resolves the project name to its id and throws SQLException when no project has that name.
   */
  private Integer findProjectId(String projectName) throws SQLException {
    ProjectDao projectDao = new ProjectDao();
    ProjectBean projectBean = projectDao.getProjectByName(projectName);
    if (projectBean == null) {
      logger.error("can not find project by name {}", projectName);
      throw new SQLException("can not find project by name: " + projectName);
    } else {
      return projectBean.getId();
    }
  }

  /**
   * 根据传入的事件名，构建对应的 bucketId 对象
   */
  private Map<Integer, Boolean> buildDeleteEventBucketMap(String deleteEvents) throws SQLException {
    // metaClient supplies the project's full event-name-to-bucket map, which is then narrowed to
    // the requested events.
    return getEventBucketIdMap(deleteEvents, metaClient.getEventBucketId(projectId));
  }

  /**
   * 根据传入的事件名，构造对应的 eventBucketIdMap
   */
  Map<Integer, Boolean> getEventBucketIdMap(String deleteEvents, Map<String, Integer> eventBucketIdMap) throws SQLException {
    List<String> eventNameList = new ArrayList<>();
    Splitter.on(",").split(deleteEvents).forEach(eventNameList::add);
    Map<Integer, Boolean> eventBucketIdBooleanMap = new HashMap<>();
    for (String eventName : eventNameList) {
      Integer bucketId = eventBucketIdMap.get(eventName);
      if (bucketId == null) {
        logger.error("can not find event by name {}", eventName);
        throw new SQLException("can not find event by name: " + eventName);
      }
      eventBucketIdBooleanMap.put(bucketId, false);
    }
    Map<Integer, Set<String>> originEventBucketMap = new HashMap<>();
    for (Map.Entry<String, Integer> entry : eventBucketIdMap.entrySet()) {
      Set<String> eventSet = originEventBucketMap.get(entry.getValue());
      if (eventSet == null) {
        eventSet = new HashSet<>();
      }
      eventSet.add(entry.getKey());
      originEventBucketMap.put(entry.getValue(), eventSet);
    }
    for (Integer key : eventBucketIdBooleanMap.keySet()) {
      // The get never returns null here, because every key in the result came from a value of
      // eventBucketIdMap.
      if (eventNameList.containsAll(originEventBucketMap.get(key))) {
        eventBucketIdBooleanMap.put(key, true);
      }
    }
    return eventBucketIdBooleanMap;
  }

  /**
   * Accepts single hours ("7") and bracketed inclusive ranges ("[4-6]"), separated by commas, and
   * merges them into one set. For example, "1,[4-6]" gives the hours 1,4,5,6. Any other item, an
   * hour outside 0–23, or a start above the end throws.
   */
  private void parseDeleteHours(String deleteHours) throws Exception {
    Set<Integer> hourSet = new HashSet<>();
    for (String hourString : deleteHours.split(",")) {
      // One or two digits. A value such as 30 passes the pattern but is rejected by parseHour.
      if (hourString.matches("^[0-9]\\d?$")) {
        hourSet.add(parseHour(hourString));
      } else if (hourString.matches("^\\[[0-9]\\d?-[1-9]\\d?\\]$")) {
        logger.info("delete hour range: {}", hourString);
        // "[4-6]" splits into "[4" and "6]", and the substring calls strip the brackets.
        String[] rangeDate = hourString.split("-");
        int startHour = parseHour(rangeDate[0].substring(1));
        int endHour = parseHour(rangeDate[1].substring(0, rangeDate[1].length() - 1));
        if (startHour > endHour) {
          logger.error("start hour must less than end hour. start=[{}], end=[{}]", startHour, endHour);
          throw new Exception("start hour must less than end hour");
        }
        for (int i = startHour; i <= endHour; i++) {
          hourSet.add(i);
        }
      } else {
        logger.error("illegal delete hour format: {}", hourString);
        throw new Exception("illegal delete hour format");
      }
    }
    if (!hourSet.isEmpty()) {
      this.deleteHours = Joiner.on(",").join(hourSet);
    }
  }

  /**
   * Parses one hour and enforces the inclusive range 0–23. A non-numeric string throws
   * NumberFormatException.
   */
  private int parseHour(String hourString) throws Exception {
    int hour = Integer.parseInt(hourString);
    if (hour < 0 || hour > 23) {
      logger.error("delete hour must between 0 and 23. now=[{}]", hour);
      throw new Exception("delete hour must between 0 and 23.");
    } else {
      return hour;
    }
  }

  /**
   * Looks up the project's Parquet physical table, whose HDFS path is the root for every path
   * built later. A SQL failure and a missing table both become an Exception.
   */
  private PhysicalTableBean getPhysicalTable() throws Exception {
    PhysicalTableDao physicalTableDao = new PhysicalTableDao();
    PhysicalTableBean physicalTable;
    try {
      physicalTable = physicalTableDao.getPhysicalTableByProjectId(projectId, "PARQUET", null, 0);
    } catch (SQLException e) {
      logger.error("Get physical table by project failed.", e);
      throw new Exception("failed to get physical table", e);
    }
    if (physicalTable == null) {
      String message = "Physical table not find by project id: " + projectId;
      logger.error(message);
      throw new Exception(message);
    }
    return physicalTable;
  }

  /**
   * 判断当前 bucketId 下的数据是不是应该跳过不处理
   */
  private boolean shouldSkipBucket(Integer eventBucketId) {
    /*
     * 1、如果指定去重，且去重的事件仅针对某些事件分桶，则跳过其它事件分桶
     * 2、如果指定删除事件分桶，则仅对事件分桶进行筛选
     */
    if (isDistinct && !distinctEventBucketIdSet.isEmpty() && !distinctEventBucketIdSet.contains(eventBucketId)) {
      return true;
    }

    return !eventBucketIdMap.isEmpty() && !eventBucketIdMap.keySet().contains(eventBucketId);
  }

  /**
   * Applies only when event deletion is the sole operation and the bucket's flag is true. The get
   * does not return null, because collectPartitions has already skipped buckets absent from the
   * map. In that case it writes a manifest straight into .merged without running a job, and the
   * caller then leaves the partition out of the queue.
   */
  private boolean deleteWholePartition(PartitionManifest manifest) throws Exception {
    // 只筛选桶号，按桶来删除数据，能删除整个事件分区
    if (!eventBucketIdMap.isEmpty() && !isDistinct && deleteLibs == null && deleteHours == null
        && eventBucketIdMap.get(manifest.getEventBucketId())) {
      String mergeOutputBase = Paths.get(targetTable.getHdfsPath(), ".merged").toString();
      TableDao tableDao = new TableDao();
      // The table row fetched by project and type 0 supplies the table id for the row-count query.
      TableBean tableBean = tableDao.getTableByProjectAndTypeFirst(projectId, 0);
      // rowCount 相应的改变值为当前 partition 的 row_count 数值取负
      String partition = PartitionUtil
          .getStatementByPartition(manifest.getDayId(), manifest.getEventBucketId());
      Long rowCount = metaClient.getPartitionRowCount(tableBean.getId(), partition);
      // Without a row count the delta is left unset, but the manifest is still written and the
      // partition is still treated as deleted.
      if (rowCount == null) {
        logger.warn("failed to get row count by table id: {}, partition: {}", tableBean.getId(), partition);
      } else {
        // A partition holding 1200 rows gets a delta of -1200.
        manifest.setRowCountDelta(0L - rowCount);
      }
      writeManifest(manifest, mergeOutputBase);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes the manifest for one partition under outputPath/day/bucket. The content goes to
   * manifest.tmp first and is moved to manifest only after the stream has closed, so the final
   * name appears only once the write is complete.
   */
  private void writeManifest(PartitionManifest manifest, String outputPath) throws Exception {
    java.nio.file.Path partitionMergedOutputPath = Paths.get(outputPath, String.valueOf(manifest.getDayId()),
        String.valueOf(manifest.getEventBucketId()));
    java.nio.file.Path manifestDirectPath = Paths.get(partitionMergedOutputPath.toString(), "data", "merged");

    // 全删除时，强行创建一个空的 data 目录
    if (!hdfsClient.exists(manifestDirectPath.toString())) {
      logger.info("event data all cleaned, mkdir: {}", manifestDirectPath.toString());
      hdfsClient.mkdirIfNotExist(manifestDirectPath.toString(), 3);
    }
    java.nio.file.Path manifestNewPath = Paths.get(partitionMergedOutputPath.toString(), "manifest.tmp");
    java.nio.file.Path manifestPath = Paths.get(partitionMergedOutputPath.toString(), "manifest");
    try (OutputStream out = hdfsClient.create(manifestNewPath.toString(), true)) {
      logger.info("begin,  write manifest for task={}", manifest);
      out.write(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(manifest).getBytes());
    }
    hdfsClient.moveFile(manifestNewPath.toString(), manifestPath.toString());
    logger.info("finish, write manifest for task={}", manifest);
  }

  /**
   * Returns a FIFO queue of the partitions still to be processed, in the order listed by the table
   * query. Along the way it filters by day and bucket, fills each manifest's source files from an
   * HDFS listing, and drops whole-delete and empty partitions.
   */
  private Queue<PartitionManifest> collectPartitions(PhysicalTableBean targetTable) throws Exception {
    List<PartitionManifest> manifestList = SqlSnippet
        .getAllPartitions(impalaClient, targetTable.getDb(), targetTable.getTableName());
    Queue<PartitionManifest> partitionManifests = new LinkedBlockingDeque<>();

    for (PartitionManifest partition : manifestList) {
      // A null bound means no limit, although parseArgs always sets both bounds.
      if ((startDayId != null && partition.getDayId() < startDayId) || (endDayId != null && partition.getDayId() > endDayId)) {
        continue;
      }

      if (shouldSkipBucket(partition.getEventBucketId())) {
        continue;
      }

      org.apache.hadoop.fs.Path partitionDataDirPath = new org.apache.hadoop.fs.Path(partition.getLocation());
      FileStatus[] fileStatuses = hdfsClient.listStatus(partitionDataDirPath);

      List<String> patchFiles = new ArrayList<>();
      List<String> otherFiles = new ArrayList<>();
      for (FileStatus fileStatus : fileStatuses) {
        // Index files are never used as source files in either mode.
        if (fileStatus.getPath().getName().startsWith(".index")) {
          continue;
        }

        // patch 文件去掉 ".patch." 前缀后单独记录
        if (fileStatus.getPath().getName().startsWith(".patch")) {
          patchFiles.add(fileStatus.getPath().getName().replace(".patch.", ""));
        } else {
          otherFiles.add(fileStatus.getPath().getName());
        }
      }

      // 如果是单独处理 patch 文件的 case 则加入 patch 源文件
      if (dealWithPatchFile) {
        // Only one kind of file is added: patch files in patch mode, regular files otherwise.
        partition.getSourceFiles().addAll(patchFiles);
      } else {
        partition.getSourceFiles().addAll(otherFiles);
      }

      // A partition with nothing to process, such as one without patch files in patch mode, is
      // skipped and left out of the progress total.
      if (partition.getSourceFiles().isEmpty()) {
        continue;
      }

      // Whole-partition deletes are finished during collection, before any MapReduce job runs.
      if (deleteWholePartition(partition)) {
        logger.info("Event bucket partition all delete: {}", partition);
        continue;
      }

      logger.info("To do event partition: day={}, bucketId={}, location={}", partition.getDayId(),
          partition.getEventBucketId(), partition.getLocation());

      partitionManifests.add(partition);
    }

    return partitionManifests;
  }

  /**
   * Builds one map-only job covering every partition in the batch. Each partition's files are
   * sorted by size, ascending, and packed into groups. Each group becomes one JSON manifest line
   * in the input file, and NLineInputFormat with one line per split gives each group its own
   * mapper.
   */
  private Job createMergeJob(List<PartitionManifest> manifests, PhysicalTableBean targetTable,
      String output, int currentProjectId) throws Exception {
    long maxBucketIdTotalSize = 0;
    long totalSize = 0;
    StringBuilder taskConfs = new StringBuilder();
    for (PartitionManifest partition : manifests) {
      java.nio.file.Path partitionPath = Paths.get(targetTable.getHdfsPath(), String.valueOf(partition.getDayId()),
          String.valueOf(partition.getEventBucketId()));
      // This changes the queued manifest itself, so the clones and the later manifests written by
      // runJobs carry the path under the table's HDFS root.
      partition.setLocation(partitionPath.toString());
      // The comparator calls HDFS for each comparison. IOException is wrapped because a Comparator
      // cannot throw checked exceptions.
      partition.getSourceFiles().sort((a, b) -> {
        try {
          Long sizeA = hdfsClient.getFileStatus(Paths.get(partitionPath.toString(), a).toString()).getLen();
          Long sizeB = hdfsClient.getFileStatus(Paths.get(partitionPath.toString(), b).toString()).getLen();
          return sizeA.compareTo(sizeB);
        } catch (IOException e) {
          throw new RuntimeException("failed to get file status", e);
        }
      });
      long sinkSize = 0;
      List<Pair<List<String>, Long>> sinkFilesList = new ArrayList<>();
      List<String> sinkFiles = new ArrayList<>();
      for (String file : partition.getSourceFiles()) {
        java.nio.file.Path targetPath = Paths.get(partitionPath.toString(), file);
        FileStatus fileStatus = hdfsClient.getFileStatus(targetPath.toString());
        sinkSize += fileStatus.getLen();
        totalSize += fileStatus.getLen();
        sinkFiles.add(file);
        // A group closes when its bytes reach the merge maximum or its file count exceeds the
        // per-mapper limit, so a group can hold one file more than the limit. With a limit of 2
        // and small files a,b,c,d, the groups are [a,b,c] and [d]. When deduplicating, groups are
        // never split, so one mapper sees the whole bucket.
        if (!isDistinct && (sinkSize >= batchLoaderConfigInfo.getEventMergerMaxSize()
            || sinkFiles.size() > batchLoaderConfigInfo.getEventMergerMaxFileCountPerMapper())) {
          sinkFilesList.add(new MutablePair<>(sinkFiles, sinkSize));
          sinkFiles = new ArrayList<>();
          sinkSize = 0;
        }
      }

      /*
       * 本质上分 source files 作为每个 mapper 的输入，每个 mapper 在 map 阶段完成任务, 完成本次 bucket 的去重。
       */
      if (!sinkFiles.isEmpty()) {
        // Files left after the last closed group form a final, smaller group.
        sinkFilesList.add(new MutablePair<>(sinkFiles, sinkSize));
      }
      // fileList表示本次的Task输入的源parquet文件, Long表示字节大小
      for (Pair<List<String>, Long> fileListPair : sinkFilesList) {
        // Despite its name, this tracks the largest single group across all partitions, which
        // drives the mapper memory below.
        if (fileListPair.getRight() > maxBucketIdTotalSize) {
          maxBucketIdTotalSize = fileListPair.getRight();
        }
        // Each task line needs its own sourceFiles list, so the manifest is cloned and the clone
        // receives only that group's files.
        PartitionManifest manifestClone = SerializationUtils.clone(partition);
        manifestClone.setSourceFiles(fileListPair.getLeft());
        logger.info("add final task. [size={}MB, conf='{}'] ",
            fileListPair.getValue() / 1024 / 1024, Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(manifestClone));
        taskConfs.append(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(manifestClone)).append("\n");
      }
    }
    // FileOutputFormat fails the job if its output directory already exists, so any earlier
    // content at this staging path is removed first.
    if (hdfsClient.exists(output)) {
      hdfsClient.deleteDirectoryForce(output);
    }
    java.nio.file.Path inputFilePath = Paths.get(output, "input");
    java.nio.file.Path outputPath = Paths.get(output, "output");
    // Overwrite is false because the parent directory was just cleared.
    try (OutputStream out = hdfsClient.create(inputFilePath.toString(), false)) {
      out.write(taskConfs.toString().getBytes());
    }
    Configuration conf = new Configuration(this.baseJobConf);
    // Task processes need metadata access and the properties, so both are serialized into the job
    // configuration.
    MetaFacadeManager.getInstance().storeInConf(conf, this.metaClient, this.impalaClient, currentProjectId);
    conf.set(CONF_SA_PROPERTIES, Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(SensorsAnalyticsUtils.getSAProperties()));
    conf.setBoolean(IS_EVENT_DISTINCT, isDistinct);
    conf.setInt("CURRENT_PROJECT_ID", currentProjectId);
    int memoryMb = ParquetReaderCalculator.getMaxMemoryMb(maxBucketIdTotalSize, batchLoaderConfigInfo.getEventMergerMaxMemoryMb());
    // Mapper memory is the reader estimate for the largest group plus 2 MB per MB of the merge
    // maximum. For example, a 256 MB maximum adds 512 MB.
    int mapMemoryMb = memoryMb + (int) (batchLoaderConfigInfo.getEventMergerMaxSize() / 1024 / 1024) * 2;
    BatchLoaderJob.setJobMemory(conf, mapMemoryMb, null);
    conf.set("EVENT_DATA_COMPRESSION_CODEC_NAME", batchLoaderConfigInfo.getEventDataCompressionCodecName());
    // Passes the merge maximum file size under this key so it reaches the job's configuration.
    conf.setLong("parquet.file.max.size", batchLoaderConfigInfo.getEventMergerMaxSize());
    if (deleteEvents != null) {
      conf.set(DELETE_EVENT_NAMES, deleteEvents);
    }
    if (deleteLibs != null) {
      conf.set(DELETE_LIB_NAMES, deleteLibs);
    }
    if (deleteHours != null) {
      conf.set(DELETE_EVENT_HOURS, deleteHours);
    }
    if (customProcessorClassName != null) {
      conf.set("customProcessorClassName", customProcessorClassName);
    }

    Job job = Job.getInstance(conf);
    job.setJobName(String.format("EventDistincter-%s-%s", this.projectName, DateFormat.SHORT_DATETIME_FORMAT.format(new Date())));

    job.setJarByClass(EventDistincterJob.class);
    job.setMapperClass(EventDistincterMapper.class);
    // With zero reducers, mapper output is written directly under the output directory.
    job.setMapOutputKeyClass(Void.class);
    job.setMapOutputValueClass(Text.class);

    job.setInputFormatClass(NLineInputFormat.class);
    job.setNumReduceTasks(0);

    NLineInputFormat.addInputPath(job, new Path(inputFilePath.toString()));
    // One line per split means one map task per file group.
    NLineInputFormat.setNumLinesPerSplit(job, 1);

    FileOutputFormat.setOutputPath(job, new Path(outputPath.toString()));

    logger.info(
        "total input data size: {} MB, max bucket data size: {} MB, mapper max memory: {} MB, tasks num: {}",
        totalSize / 1024 / 1024, maxBucketIdTotalSize / 1024 / 1024, mapMemoryMb, manifests.size());

    return job;
  }

  /**
   * Builds a job for a single large partition. Its source files are read directly as Parquet
   * input, and mapper output keyed by EventDistincterKey goes through the custom partitioner and
   * grouping comparator to the reducers.
   */
  private Job createReducerJob(PartitionManifest partition, PhysicalTableBean targetTable,
      String output, int currentProjectId) throws Exception {
    Configuration conf = new Configuration(this.baseJobConf);
    java.nio.file.Path partitionPath = Paths.get(targetTable.getHdfsPath(), String.valueOf(partition.getDayId()),
        String.valueOf(partition.getEventBucketId()));
    long maxFileSize = 0;
    long totalFileSize = 0;
    for (String file : partition.getSourceFiles()) {
      java.nio.file.Path targetPath = Paths.get(partitionPath.toString(), file);
      FileStatus fileStatus = hdfsClient.getFileStatus(targetPath.toString());
      if (fileStatus.getLen() > maxFileSize) {
        maxFileSize = fileStatus.getLen();
      }
      totalFileSize += fileStatus.getLen();
    }
    int reduceTaskNum = ParquetReaderCalculator.getReducerTasksNum(totalFileSize, batchLoaderConfigInfo);
    // Counts of 64 or below go through getNewSplitNumOfPowerOfTwo, while larger counts are used as
    // computed.
    if (reduceTaskNum <= 64) {
      reduceTaskNum = EventMergerPartitionSplitEstimateUtil.getNewSplitNumOfPowerOfTwo(reduceTaskNum);
    }

    MetaFacadeManager.getInstance().storeInConf(conf, this.metaClient, this.impalaClient, currentProjectId);
    conf.set(CONF_SA_PROPERTIES, Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(SensorsAnalyticsUtils.getSAProperties()));
    // This job has no manifest input lines, so the partition's day and bucket are passed to the
    // tasks through the configuration instead.
    conf.setInt("DAY_ID", partition.getDayId());
    conf.setInt("EVENT_BUCKET_ID", partition.getEventBucketId());
    conf.setInt("CURRENT_PROJECT_ID", currentProjectId);
    conf.setBoolean(IS_EVENT_DISTINCT, isDistinct);
    if (deleteEvents != null) {
      conf.set(DELETE_EVENT_NAMES, deleteEvents);
    }
    if (deleteLibs != null) {
      conf.set(DELETE_LIB_NAMES, deleteLibs);
    }
    if (deleteHours != null) {
      conf.set(DELETE_EVENT_HOURS, deleteHours);
    }
    if (customProcessorClassName != null) {
      conf.set("customProcessorClassName", customProcessorClassName);
    }

    // Mapper memory is sized from the largest single input file, while reducers get the configured
    // maximum.
    int mapMemoryMb = ParquetReaderCalculator.getMaxMemoryMb(maxFileSize, batchLoaderConfigInfo.getEventMergerMaxMemoryMb());
    int reduceMemoryMb = batchLoaderConfigInfo.getEventMergerMaxMemoryMb();
    BatchLoaderJob.setJobMemory(conf, mapMemoryMb, reduceMemoryMb);
    // Sets the fraction of reducer heap used to buffer shuffled map output to 0.6.
    conf.setFloat("mapreduce.reduce.shuffle.input.buffer.percent", (float) 0.6);
    conf.set("EVENT_DATA_COMPRESSION_CODEC_NAME", batchLoaderConfigInfo.getEventDataCompressionCodecName());
    // Also stored in the configuration so task code can read the same reducer count.
    conf.setInt("reduceTaskNum", reduceTaskNum);

    Job job = Job.getInstance(conf);
    job.setJobName(String
        .format("EventDistincterWithReducer-%s-%s", this.projectName, DateFormat.SHORT_DATETIME_FORMAT.format(new Date())));

    job.setJarByClass(EventDistincterJob.class);
    job.setMapperClass(EventDistincterBigScaleMapper.class);
    job.setReducerClass(EventDistincterBigScaleReducer.class);
    job.setPartitionerClass(EventDistincterPartitioner.class);
    job.setGroupingComparatorClass(EventDistincterGroupComparator.class);

    job.setMapOutputKeyClass(EventDistincterKey.class);
    job.setMapOutputValueClass(BytesWritable.class);

    job.setOutputKeyClass(Void.class);
    job.setOutputValueClass(Text.class);

    job.setInputFormatClass(EventDataParquetInputFormat.class);

    java.nio.file.Path outputPath = Paths.get(output, "output");

    // The output directory is removed so FileOutputFormat does not reject an existing one.
    if (hdfsClient.exists(output)) {
      hdfsClient.deleteDirectoryForce(output);
    }

    for (String file : partition.getSourceFiles()) {
      java.nio.file.Path fromPath = Paths.get(partitionPath.toString(), file);
      EventDataParquetInputFormat.addInputPath(job, new Path(fromPath.toString()));
    }

    job.setNumReduceTasks(reduceTaskNum);
    FileOutputFormat.setOutputPath(job, new Path(outputPath.toString()));

    logger.info(
        "mapper max memory: {}, reducer max memory: {}, reducer tasks num: {}, totalSize={}, batchLoaderConfigInfo.getEventMergerMinSize()={}",
        mapMemoryMb, reduceMemoryMb, reduceTaskNum, totalFileSize, batchLoaderConfigInfo.getEventMergerMinSize());

    return job;
  }

  /**
   * In reducer mode only the first task is used, and runJobs guarantees such a batch holds exactly
   * one partition.
   */
  private Job createJob(List<PartitionManifest> tasks, PhysicalTableBean targetTable, String output,
      int currentProjectId, boolean useReducerTask) throws Exception {
    Job job;
    if (useReducerTask) {
      job = createReducerJob(tasks.get(0), targetTable, output, currentProjectId);
    } else {
      job = createMergeJob(tasks, targetTable, output, currentProjectId);
    }
    return job;
  }

  /**
   * Sums the lengths of the manifest's source files, making one HDFS status call per file. Paths
   * are built under the table's HDFS root, not from the manifest location.
   */
  private long getPartitionSize(PartitionManifest partitionManifest) throws IOException {
    java.nio.file.Path partitionPath = Paths.get(targetTable.getHdfsPath(), String.valueOf(partitionManifest.getDayId()),
        String.valueOf(partitionManifest.getEventBucketId()));
    long partitionSize = 0;
    for (String file : partitionManifest.getSourceFiles()) {
      java.nio.file.Path targetPath = Paths.get(partitionPath.toString(), file);
      FileStatus fileStatus = hdfsClient.getFileStatus(targetPath.toString());
      partitionSize += fileStatus.getLen();
    }

    return partitionSize;
  }

  /**
   * Processes the queue batch by batch. For each batch it submits and waits for one job, reads
   * counters, writes one manifest per partition and moves it into .merged, then deletes the
   * batch's staging directory. A failed job throws, and batches already moved stay in .merged.
   */
  private void runJobs(PhysicalTableBean targetTable, int currentProjectId) throws Exception {
    Queue<PartitionManifest> partitionManifests = collectPartitions(targetTable);
    int sequenceId = 0;
    // 记录当前已经获取到的 partition 数量总数
    final int initPartitionNum = partitionManifests.size();
    // 记录当前已经完成的 partition 数量总数
    int finishedPartitionNum = 0;
    String uuid = UUID.randomUUID().toString();

    progressManager = new ProgressManager(initPartitionNum);

    while (!partitionManifests.isEmpty()) {
      List<PartitionManifest> tasks = new ArrayList<>();
      boolean useReducerTask = false;
      // With maxTaskNum 3, a threshold of 1 GB and queued sizes 200 MB, 300 MB, 2 GB and 100 MB,
      // the batches are [200,300] map-only, [2 GB] with reducers, and [100]. Peeking before
      // polling leaves a large partition queued for the next batch.
      for (int i = 0; i < maxTaskNum; i++) {
        if (partitionManifests.isEmpty()) {
          break;
        }
        long partitionSize = getPartitionSize(partitionManifests.peek());
        if (minPartitionFileSizeWithReduce > partitionSize) {
          tasks.add(partitionManifests.poll());
        } else if (tasks.isEmpty()) {
          tasks.add(partitionManifests.poll());
          useReducerTask = true;
          break;
        } else {
          break;
        }
      }

      // .merged/.staging/${UUID}_${taskId}/output/{day_id}/{bucketId}/manifest
      java.nio.file.Path mergeOutputPath = Paths
          .get(targetTable.getHdfsPath(), ".merged", ".staging", uuid + "_" + sequenceId);
      // record current task num and task progress
      progressManager.setCurrentTaskNum(tasks.size());
      logger.info("create job for task={}", tasks);
      mrJob = createJob(tasks, targetTable, mergeOutputPath.toString(), currentProjectId, useReducerTask);
      mrJob.submit();
      // Set only after submit succeeds, so getProgress starts counting the running job.
      isJobSubmitted = true;
      logger.info("Submit hadoop job {}, trackingURL: {}", mrJob.getJobID(), mrJob.getTrackingURL());

      // Record the hadoop job id for the scheduler job record.
      String jobRecordId = System.getenv("SCHEDULER_JOB_RECORD_ID");
      metaClient.replaceHadoopJobId(jobRecordId, mrJob.getJobID().toString());

      mrJob.waitForCompletion(true);
      // The staging directory of a failed batch is not deleted, because the throw skips the
      // cleanup below.
      if (!mrJob.isSuccessful()) {
        throw new BatchLoaderException(String
            .format("fail to run event merger job. [jobId='%s']", mrJob.getJobID())
        );
      }
      logger.info("finish merge task={}", tasks);

      // 打印 Job 的 input output 记录数
      for (Counter counter : mrJob.getCounters().getGroup(COUNTER_GROUP)) {
        logger.info("Job counters: {} : {}", counter.getName(), counter.getValue());
      }

      for (PartitionManifest partition : tasks) {
        // The reducer job handles one partition, so its total counters are that partition's counts.
        String inputCountKey = useReducerTask ? "total"
            : String.format("[day:%d,bucket:%d]", partition.getDayId(), partition.getEventBucketId());
        try {
          // Counter names take the form "[day:10,bucket:3]_input_count" in a map-only job and
          // "total_input_count" in a reducer job.
          long inputCount = mrJob.getCounters().findCounter("EVENT_DISTINCTER", inputCountKey + "_input_count").getValue();
          long outputCount = mrJob.getCounters().findCounter("EVENT_DISTINCTER", inputCountKey + "_output_count").getValue();
          logger.info("EventDistincterJob partition[day={}, event_bucket={}], input_count={}, output_count={}"
              , partition.getDayId(), partition.getEventBucketId(), inputCount, outputCount);
          // The delta is negative when rows are removed. For example, 1000 rows in and 940 out
          // gives -60. If a counter lookup fails, the delta is left unset and the manifest is
          // still written.
          partition.setRowCountDelta(outputCount - inputCount);
        } catch (Exception e) {
          // 防止获取 count 异常而使任务运行异常
          logger.warn("Can't get input output record counter.", e);
        }
        java.nio.file.Path manifestOutputPath = Paths
            .get(mergeOutputPath.toString(), "output", String.valueOf(partition.getDayId()),
                String.valueOf(partition.getEventBucketId()));
        java.nio.file.Path manifestPath = Paths.get(manifestOutputPath.toString(), "manifest");
        // Written straight to manifest with overwrite on, unlike writeManifest, which goes through
        // a temporary file.
        try (OutputStream out = hdfsClient.create(manifestPath.toString(), true)) {
          logger.info("begin write manifest for task={}", partition);
          out.write(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(partition).getBytes());
        }

        java.nio.file.Path manifestDirectPath = Paths.get(manifestOutputPath.toString(), "data", "merged");

        // A partition whose rows were all filtered out still gets an empty data/merged directory,
        // matching the layout that writeManifest produces.
        if (!hdfsClient.exists(manifestDirectPath.toString())) {
          logger.info("event data all cleaned, make empty dir: {}", manifestDirectPath.toString());
          hdfsClient.mkdirIfNotExist(manifestDirectPath.toString(), 3);
        }

        java.nio.file.Path expectedMergedPartitionDirectory = Paths
            .get(targetTable.getHdfsPath(), ".merged", String.valueOf(partition.getDayId()),
                String.valueOf(partition.getEventBucketId()));
        java.nio.file.Path expectedMergedTargetDirectory = Paths
            .get(targetTable.getHdfsPath(), ".merged", String.valueOf(partition.getDayId()));
        java.nio.file.Path manifestFileUnderTargetPath = Paths
            .get(expectedMergedPartitionDirectory.toString(), "manifest");

        // Aborts rather than overwrite a partition whose .merged directory already holds a
        // manifest. A directory without a manifest is deleted and replaced.
        if (hdfsClient.exists(manifestFileUnderTargetPath.toString())) {
          throw new BatchLoaderException(
              "target merged output dir is not empty:" + manifestFileUnderTargetPath.toString());
        }

        if (hdfsClient.exists(expectedMergedPartitionDirectory.toString())) {
          hdfsClient.deleteDirectoryForce(expectedMergedPartitionDirectory.toString());
        }

        // The day directory must exist so the move places the staged output at the bucket name.
        hdfsClient.mkdirIfNotExist(expectedMergedTargetDirectory.toString());

        hdfsClient.move(manifestOutputPath.toString(), expectedMergedPartitionDirectory.toString());
        logger.info("move merge result. [from='{}', to='{}']", manifestOutputPath, expectedMergedPartitionDirectory);
      }

      // current task is success, set isJobSubmitted to false and set finishedTaskProgress
      progressManager.setFinishedTaskProgress(getProgress());
      isJobSubmitted = false;

      logger.info("delete event distincter staging dir: {}", mergeOutputPath);
      // The staging directory is removed only after every partition in the batch has been moved
      // out of it.
      hdfsClient.deleteDirectoryForce(mergeOutputPath.toString());
      sequenceId++;
      finishedPartitionNum += tasks.size();
      logger.info("current task progress: [{}/{}]", finishedPartitionNum, initPartitionNum);
    }
  }

  @Override
  public synchronized float getProgress() throws Exception {
    if (progressManager != null && mrJob != null) {
      progressManager.calculateProgress(mrJob, isJobSubmitted);
      return progressManager.getProgress();
    }
    return 0.0f;
  }
}
