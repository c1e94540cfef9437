/*
 * Runs one Hadoop MapReduce job per Kudu table, one table at a time, reading the table through the
 * Kudu input format and writing the job output under a per-table directory below outputRoot.
 * Before each job, Impala row counts per day and sampling group go to getPartitionInfo. Its split
 * indices are passed to the mapper and partitioner through the job configuration, so that each
 * range of (day, group) indices goes to one reducer. initTables, called directly or through
 * loadTables, must run before runConverterJobs, because it sets outputRoot, masterAddress and the
 * table map. After a job succeeds, its input and output record counts are compared, and an empty
 * manifest file marks the table as done.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.utils.FailedJobRecorder;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit.PartitionSplitCalculatorFactory;
import com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit.PartitionSplitStrategyHelper;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.HadoopJobConfUtil;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobPriority;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.IndexedSorter;
import org.apache.kudu.mapreduce.KuduTableInputFormatCompat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class KuduToParquet {
  private static final Logger LOG = LoggerFactory.getLogger(KuduToParquet.class);

  /**
   * Shared base configuration that createJob writes into for every table; values set for one table
   * stay in it when the next table's job is built.
   */
  private final Configuration hadoopConf;
  private final BatchLoaderConfigInfo batchConfig;
  private final HDFSClient hdfsClient;
  private String outputRoot;
  protected BatchLoaderMetaClient metaClient;
  private final KuduConfigInfo kuduConfig;

  private String masterAddress;

  private LoaderImpalaClient impalaClient;

  /**
   * Keyed by project ID, so each project maps to one table, and a second entry for the same
   * project would replace the first.
   */
  private Map<Integer, PhysicalTableBean> tablesByProject;

  /**
   * Result of getPartitionInfo: the lowest day seen in the Impala statistics and the
   * partition-index boundaries. With no statistics it keeps day 0 and no boundaries, which yields
   * a single reducer.
   */
  class StatisticsInfo {
    private int minDayId = 0;
    private List<Integer> splitIndexList = new ArrayList<>();

    int getMinDayId() {
      return minDayId;
    }

    List<Integer> getSplitIndexList() {
      return splitIndexList;
    }
  }

  public KuduToParquet(BatchLoaderMetaClient metaClient, KuduConfigInfo kuduConfig, Configuration hadoopConf,
                       BatchLoaderConfigInfo batchConfig, HDFSClient hdfsClient, LoaderImpalaClient impalaClient) {
    this.metaClient = metaClient;
    this.hadoopConf = hadoopConf;
    this.batchConfig = batchConfig;
    this.hdfsClient = hdfsClient;
    this.kuduConfig = kuduConfig;
    this.impalaClient = impalaClient;
  }

  /**
   * Sets the state that createJob and runConverterJobs read, so it must run before any job is
   * built.
   */
  private void initTables(Map<Integer, PhysicalTableBean> physicalTables) {
    outputRoot = BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER;
    this.masterAddress = kuduConfig.getMasterAddress();
    this.tablesByProject = physicalTables;
  }


  /**
   * Used by run(String[]) to convert every Kudu table the meta client reports instead of a
   * caller-supplied set.
   */
  private void loadTables() throws Exception {
    initTables(metaClient.getFullKuduTables());
  }

  // fails if the map input records differ from the reduce output records.
  private void verifyJobCounters(Job job) throws IOException {
    // Collected only for the debug log at the end; the check itself uses just MAP_INPUT_RECORDS
    // and the reducer-side counter.
    Map<String, Long> countersMap = new HashMap<>();
    CounterGroup warningJobCounters = job.getCounters().getGroup("Warning");
    for (Counter counter : warningJobCounters) {
      countersMap.put("Warning:" + counter.getName(), counter.getValue());
    }

    long totalInputRecords = 0;

    CounterGroup taskCounters = job.getCounters().getGroup("org.apache.hadoop.mapreduce.TaskCounter");
    for (Counter counter : taskCounters) {
      countersMap.put("org.apache.hadoop.mapreduce.TaskCounter:" + counter.getName(), counter.getValue());

      if (counter.getName().equals("MAP_INPUT_RECORDS")) {
        totalInputRecords = counter.getValue();
      }
    }

    // Read from a custom group rather than the framework's reduce output counter, so the check
    // compares against what the reducer code reports; for example, 1000 rows read and 998 reported
    // fails the table.
    Counter performanceCounter = job.getCounters().findCounter("SENSORS_ANALYTICS", "REDUCE_OUTPUT_RECORDS");
    long totalOutputRecords = performanceCounter.getValue();

    if (totalInputRecords != totalOutputRecords) {
      LOG.error("KuduToParquet total input [{}] not equals total output [{}].", totalInputRecords, totalOutputRecords);
      throw new IOException("KuduToParquet total input not equals total output.");
    }

    for (Map.Entry<String, Long> entry: countersMap.entrySet()) {
      LOG.debug("{}, {}", entry.getKey(), entry.getValue());
    }
  }

  /**
   * Builds the job for one table but does not submit it; the Impala statistics query runs here, so
   * each call makes one Impala round trip before the job exists.
   */
  private Job createJob(Integer projectId, PhysicalTableBean physicalTable) throws Exception {
    final String JOB_PREFIX = "KuduToParquet-";
    final String JOB_NAME_FORMAT = "[%s]-%s"; // params: table name, created time

    HadoopJobConfUtil.initKuduToParquetJobConf(hadoopConf, batchConfig);

    // Pass project ID through the job configuration
    hadoopConf.setInt("CURRENT_PROJECT_ID", projectId);
    SensorsAnalyticsUtils.setPropertiesToHadoopJobConf(hadoopConf);

    hadoopConf.set("kudu.mapreduce.input.table", physicalTable.getKuduTableName());
    hadoopConf.set("kudu.mapreduce.master.address", masterAddress);
    hadoopConf.setLong("kudu.mapreduce.operation.timeout.ms", 3 * 60 * 1000L);
    hadoopConf.setLong("kudu.mapreduce.socket.timeout.ms", 3 * 60 * 1000L);

    hadoopConf.setLong("parquet.file.max.size", batchConfig.getEventMergerMinSize());

    hadoopConf.set("kudu.mapreduce.name.server", "127.0.0.1");
    hadoopConf.setLong("mapreduce.map.maxattempts", 8L);

    // The boundaries travel to every mapper as one comma-joined string, together with minDayId, so
    // the mapper can rebuild the same partition indices.
    StatisticsInfo statisticsInfo = getPartitionInfo(queryPartitionStats(physicalTable.getTableName()), projectId);
    hadoopConf.setInt("statistics.info.min.day", statisticsInfo.getMinDayId());
    hadoopConf.set("statistics.info.split.index.list", Joiner.on(",").join(statisticsInfo.getSplitIndexList()));

    // Mappers check the input row order only when this flag is set, and ReverseSort replaces the
    // map-side sorter only in this mode.
    if (batchConfig.getUseKuduFaultTolerantScan()) {
      hadoopConf.setBoolean("kudu.mapreduce.input.fault.tolerant.scan", true);
      hadoopConf.setClass("map.sort.class", ReverseSort.class, IndexedSorter.class);
    }

    // Job.getInstance copies hadoopConf, so later changes to the shared configuration do not reach
    // this job.
    Job job = Job.getInstance(hadoopConf);
    Date now = new Date();
    String createdTime = DateFormat.SHORT_DATETIME_FORMAT.format(now);
    job.setJobName(JOB_PREFIX + String.format(JOB_NAME_FORMAT, physicalTable.getTableName(), createdTime));
    job.setPriority(JobPriority.NORMAL);
    // With speculation off, each task runs one attempt at a time, so two attempts never write the
    // same task's output in parallel.
    job.setMapSpeculativeExecution(false);
    job.setReduceSpeculativeExecution(false);

    job.setJarByClass(KuduToParquet.class);
    job.setMapperClass(KuduToParquetMapper.class);
    job.setReducerClass(KuduToParquetReducer.class);
    job.setPartitionerClass(KuduToParquetPartitioner.class);
    // Grouping on day and sampling group while sorting on all four key fields gives each reduce
    // call every row of one (day, group), ordered by user and then event time.
    job.setGroupingComparatorClass(KuduToParquetGroupComparator.class);
    job.setSortComparatorClass(KuduToParquetKeyComparator.class);
    job.setMapOutputKeyClass(KuduToParquetKey.class);
    job.setMapOutputValueClass(BytesWritable.class);

    // One more reducer than boundaries: with boundaries [b0, b1] the mapper produces partition IDs
    // 0, 1 and 2, so the counts must match or the partitioner returns an out-of-range ID.
    int reduceNum = statisticsInfo.getSplitIndexList().size() + 1;
    job.setNumReduceTasks(reduceNum);
    LOG.info("kudu to parquet job reducer num: {}", reduceNum);

    job.setInputFormatClass(KuduTableInputFormatCompat.class);

    KerberosUtils.setHadoopConfWithKuduAccess(masterAddress, job);

    String outputPath = Paths.get(outputRoot, physicalTable.getTableName()).toString();
    // FileOutputFormat rejects an output directory that already exists, so output left over from
    // an earlier run for the same table is removed first.
    if (hdfsClient.exists(outputPath)) {
      hdfsClient.deleteDirectoryForce(outputPath);
    }

    FileOutputFormat.setOutputPath(job, new Path(outputPath));
    // LazyOutputFormat creates a file only when a reducer writes its first record, so reducers
    // that receive no rows leave no empty files.
    LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);

    return job;
  }

  /**
   * Called only after the job succeeded and the counters matched, so the manifest's presence marks
   * a fully converted table directory.
   */
  private void writeManifest(String tableName, long startTimeMills) throws IOException {
    long finishTimeMills = System.currentTimeMillis();
    LOG.info("KuduToParquet process from {} to {}, for table {}", startTimeMills, finishTimeMills, tableName);

    String manifestFile = Paths.get(outputRoot, tableName, "manifest").toString();
    hdfsClient.touchEmptyFile(manifestFile, 3);
  }

  private List<Map<String, Object>> queryPartitionStats(String eventTable) throws Exception {
    // switch to the impala database first, then count rows per day and sampling group
    String sql = String.format("SELECT day, sampling_group, COUNT(*) AS count FROM %s GROUP BY 1, 2 ORDER BY 1, 2",
        eventTable);
    // The USE statement is sent ahead of the query in one list, and only the last statement's rows
    // come back.
    List<String> sqlList = new ArrayList<>();
    sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
    sqlList.add(sql);

    return impalaClient.loaderExecuteSqlListGetLastResult(sqlList);
  }

  /**
   * Maps each (day, group) row to a flat partition index, passes the per-index and per-day counts
   * to the selected split calculator, and keeps its boundaries. Each record must hold Integer day
   * and sampling_group values and a Long count, or the casts throw.
   */
  StatisticsInfo getPartitionInfo(List<Map<String, Object>> statisticsRecords, int projectId) throws Exception {
    // get original partition info
    StatisticsInfo info = new StatisticsInfo();
    if (!statisticsRecords.isEmpty()) {
      // The query orders by day, so the first row holds the smallest day, and every index computed
      // below is zero or positive.
      info.minDayId = (int) statisticsRecords.get(0).get("day");
      TreeMap<Integer, Long> partitionInfoMap = new TreeMap<>();
      TreeMap<Integer, Long> dayStatisticsMap = new TreeMap<>();
      for (Map<String, Object> record : statisticsRecords) {
        int day = (int) record.get("day");
        // Days are laid out back to back. Writing SAMPLING_GROUP_COUNT as G, group 5 on minDay+2
        // gets index 2G+5, and the mapper's getPartitionId uses the same formula.
        int partitionIndex = (int) record.get("sampling_group") + (day - info.minDayId) * BatchLoaderConstants.SAMPLING_GROUP_COUNT;
        long partitionSize = (long) record.get("count");
        partitionInfoMap.put(partitionIndex, partitionSize);
        // Per-day totals add up every group of that day; partitionInfoMap needs no merge because
        // GROUP BY yields one row per (day, group).
        dayStatisticsMap.merge(day, partitionSize, (sum, size) -> sum + size);
      }
      // calculate split point
      info.splitIndexList = PartitionSplitCalculatorFactory.getPartitionSplitCalculator(
          new PartitionSplitStrategyHelper(metaClient, hdfsClient, batchConfig, projectId, dayStatisticsMap, partitionInfoMap)
          ).getSplitIndexList();
      // remove useless element 0
      if (!info.splitIndexList.isEmpty() && 0 == info.splitIndexList.get(0)) {
        // A boundary at 0 would leave partition 0 empty, because no index is below 0, and would
        // use up a reducer for nothing.
        info.splitIndexList.remove(0);
      }
      LOG.debug("original Split Index: ");
      for (int i = 0; i < info.getSplitIndexList().size(); i++) {
        LOG.debug("{} : {}", i + 1, info.getSplitIndexList().get(i));
      }
    }

    return info;
  }

  /**
   * Processes tables one after another; the first failure throws, and the remaining tables are not
   * processed.
   */
  private void runConverterJobs() throws Exception {
    for (Map.Entry<Integer, PhysicalTableBean> entry:tablesByProject.entrySet()) {
      LOG.info("Start to create converter job for table {}", entry.getValue());

      long startTimeMills = System.currentTimeMillis();
      Job job = createJob(entry.getKey(), entry.getValue());
      job.submit();
      String jobTrackingUrl = job.getTrackingURL();
      LOG.info("Submit hadoop job {}, trackingURL: {}", job.getJobID(), jobTrackingUrl);

      boolean interrupted = false;
      while (true) {
        try {
          // On shutdown the job is killed, with three tries 3000 ms apart, and the loop ends,
          // leaving the success check below to decide the outcome.
          if (Terminator.isShutdownBegan()) {
            WithRetry.call(3, 3000L,
                "kill kudu to parquet job, jobName=" + job.getJobName() + ", jobId=" + job.getJobID(),
                job::killJob);
            break;
          }
          if (job.isComplete()) {
            LOG.info("kudu to parquet completed, jobName={}, jobId={}", job.getJobName(), job.getJobID());
            break;
          }
          // Polls the job state once a second.
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          LOG.warn("wait kudu to parquet interrupted.", e);
          // Keeps polling and restores the interrupt flag after the loop; only completion or
          // shutdown ends the loop.
          interrupted = true;
        }
      }
      // The flag is restored only after the loop, so Thread.sleep does not throw again on every
      // pass.
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      if (!job.isSuccessful()) {
        String jobId = job.getJobID().toString();
        String errMsg = String.format("fail to run parquet converter job. [jobId='%s']", jobId);
        LOG.warn(errMsg);
        FailedJobRecorder.setLastFailedKudu2ParqJobId(jobId);
        throw new IOException(errMsg);
      }

      // check job counters, throw exception if input not equal to output.
      verifyJobCounters(job);

      // Reached only after the counter check passes, so a count mismatch leaves the output
      // directory without a manifest.
      writeManifest(entry.getValue().getTableName(), startTimeMills);

      LOG.info("Run converter job for table {} succeed.", entry.getValue());
    }
  }

  /**
   * Wraps the single table in a map and returns the same codes as run(Map).
   */
  public int run(int projectId, PhysicalTableBean physicalTable) {
    Map<Integer, PhysicalTableBean> tables = new HashMap<>();
    LOG.info("kudu to parquet begin. projectId={}, kuduTableName={}", projectId, physicalTable.getTableName());
    tables.put(projectId, physicalTable);
    int ret = run(tables);
    LOG.info("kudu to parquet finish. projectId={}, kuduTableName={}, ret={}", projectId, physicalTable.getTableName(),
        ret);
    return ret;
  }

  private void releaseResources() {
  }

  /**
   * Returns 0 on success, -1 if setting up the tables fails, and -2 if any job fails or is
   * stopped; exceptions are logged, not rethrown.
   */
  public int run(Map<Integer, PhysicalTableBean> tables) {
    try {
      initTables(tables);
    } catch (Exception e) {
      LOG.error("kudu to parquet init fail", e);
      releaseResources();
      return -1;
    }

    try {
      runConverterJobs();
      LOG.info("kudu to parquet finish");
    } catch (Exception e) {
      LOG.error("kudu to parquet run fail", e);
      releaseResources();
      return -2;
    }
    releaseResources();
    return 0;
  }

  /**
   * Ignores args and converts every table from the meta client, with the same return codes as
   * run(Map).
   */
  public int run(String[] args) throws Exception {
    try {
      loadTables();
    } catch (Exception e) {
      LOG.error("parquet converter init fail", e);
      releaseResources();
      return -1;
    }

    try {
      runConverterJobs();
      LOG.info("parquet converter finish");
    } catch (Exception e) {
      LOG.error("parquet converter run fail", e);
      releaseResources();
      return -2;
    }

    releaseResources();
    return 0;
  }
}
