/*
 * Finds small Parquet files in the day/bucket partition directories of each project's Parquet
 * physical table, groups them into merge tasks, and runs each batch as a map-only Hadoop job that
 * rewrites them as larger files. run filters the project table list by the skip settings, then
 * calls mergePartitionTable for each project in ascending id order. buildMergeTaskQueue scans
 * partitions and sorts files into size bands through splitFilesIntoTasks, and createMergeJob
 * writes one JSON task per line as NLineInputFormat input. After each successful job, tasks for
 * the same partition are combined and commitMergeResult writes a manifest and moves the output
 * under .merged. The merge loop updates the mrJob, isJobSubmitted and progressManager fields that
 * getProgress reads, and run must fill skipFileMap before any queue is built.
 */
package com.sensorsdata.analytics.maintenance.event_merger;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.utils.ParquetReaderCalculator;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.project.utils.ProjectContainer;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobBase;
import com.sensorsdata.analytics.maintenance.utils.EventMergerPartitionSplitEstimateUtil;
import com.sensorsdata.analytics.maintenance.utils.ProgressManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Splitter;

/**
 * run returns 0 when it finishes or skips everything and -2 when merging throws inside its try
 * block; errors from parsing the skip settings happen before that block and propagate out of run.
 */
public class EventMergerJob extends MaintenanceJobBase {

    private static final Logger logger = LoggerFactory.getLogger(EventMergerJob.class);

    private static final String MANIFEST = "manifest";
    private static final String EVENT_MERGER = "EVENT_MERGER";
    /**
     * Set when the object is constructed, not when run starts, so the maximum run time checked in
     * mergePartitionTable counts from construction.
     */
    private long startTimeSecs = System.currentTimeMillis() / 1000;
    private BatchLoaderConfigInfo batchLoaderConfigInfo;
    private MetaClient metaClient;
    private HDFSClient hdfsClient;
    private LoaderImpalaClient impalaClient;
    private Configuration baseJobConf;
    private GlobalConfigInfo globalConfigInfo;
    private EventMergerPartitionSplitEstimateUtil partitionSplitEstimateUtil;

    private ProgressManager progressManager;
    private Job mrJob;
    /**
     * True from submit until the job's results are committed; passed to
     * ProgressManager.calculateProgress so progress reflects a running job.
     */
    private boolean isJobSubmitted;

    /**
     * Maps project id to partition directory path to bare file names to skip; stays an empty map
     * when no skip list is configured, so lookups return null and nothing is skipped.
     */
    private Map<Integer, Map<String, List<String>>> skipFileMap;


    public EventMergerJob(BatchLoaderConfigInfo batchLoaderConfigInfo, MetaClient metaClient, HDFSClient hdfsClient,
                          LoaderImpalaClient impalaClient, Configuration conf, GlobalConfigInfo globalConfigInfo) {

        this.batchLoaderConfigInfo = batchLoaderConfigInfo;
        this.globalConfigInfo = globalConfigInfo;
        this.metaClient = metaClient;
        this.hdfsClient = hdfsClient;
        this.impalaClient = impalaClient;
        // Copying the configuration lets createMergeJob start each job from the same base settings
        // without changing the caller's Configuration.
        this.baseJobConf = new Configuration(conf);
        this.partitionSplitEstimateUtil = new EventMergerPartitionSplitEstimateUtil(this.metaClient, this.batchLoaderConfigInfo);
        this.isJobSubmitted = false;
        this.skipFileMap = new HashMap<>();
    }

    /**
     * 构造merge任务的队列
     */
    private Queue<List<PartitionManifest>> buildMergeTaskQueue(PhysicalTableBean tableBean, int projectId)
            throws IOException, SQLException {

        // Each pair is read below as (dayId, bucketId) and becomes one partition directory to
        // inspect.
        List<Pair<Integer, Integer>> mergerScanDays
                = metaClient.getNeedMergeDayIdList(tableBean.getLogicalTableId(),
                batchLoaderConfigInfo.getMergerScanDays());

        logger.info("merger start mergerScanDays={}, tableName={}",
                mergerScanDays, tableBean.getTableName());

        // Null when the project has no skip entries; the null check below then leaves skipFiles
        // null.
        Map<String, List<String>> skipFilesMap = skipFileMap.get(projectId);

        Queue<List<PartitionManifest>> queue = new LinkedBlockingQueue<>();

        for (Pair<Integer, Integer> pair : mergerScanDays) {
            Integer dayId = pair.getKey();
            Integer bucketId = pair.getValue();

            // The string form of this path must equal a dirPath key built by parseSkipFileList for
            // that partition's skip list to apply, so both must be written the same way.
            Path dayIdDirPath = Paths.get(tableBean.getHdfsPath(), String.valueOf(dayId), String.valueOf(bucketId));

            List<String> skipFiles = null;
            if (null != skipFilesMap && skipFilesMap.containsKey(dayIdDirPath.toString())) {
                skipFiles = skipFilesMap.get(dayIdDirPath.toString());
            }

            if (!hdfsClient.exists(dayIdDirPath.toString())) {
                logger.info("ignore non-exists dir, path={}", dayIdDirPath);
                continue;
            }

            // A previous merge result for the partition lives in .merged/<day>/<bucket> as data
            // plus manifest; when both exist the partition is not queued again.
            Path mergeDayIdDirPath = Paths.get(tableBean.getHdfsPath(), ".merged",
                    String.valueOf(dayId), String.valueOf(bucketId));

            Path dataPath = Paths.get(mergeDayIdDirPath.toString(), "data");
            Path manifestPath = Paths.get(mergeDayIdDirPath.toString(), "manifest");

            boolean isTaskFinished = false;
            if (hdfsClient.exists(dataPath.toString()) && hdfsClient.exists(manifestPath.toString())) {
                isTaskFinished = true;
            }

            // Files are listed and split even for a finished partition, but then only the task
            // count is logged.
            FileStatus[] fileStatuses = hdfsClient.listStatus(new org.apache.hadoop.fs.Path(dayIdDirPath.toString()));
            // 按文件大小把数据切分成多个任务
            List<PartitionManifest> finalTasks = splitFilesIntoTasks(tableBean, dayId, bucketId, fileStatuses, skipFiles);

            // Empty task lists are not queued, so ProgressManager counts only partitions that have
            // work.
            if (!isTaskFinished) {
                if (!finalTasks.isEmpty()) {
                    queue.add(finalTasks);
                }
            } else {
                logger.info("unmerged file exists, tasks={}", finalTasks.size());
            }
        }

        return queue;
    }


    /**
     * Sorts files into three size bands, comparing against the recent, frequent and trigger
     * thresholds in that order, and files larger than the trigger size are never merged. For
     * example, with thresholds of 16MB, 64MB and 128MB, a 10MB file goes to
     * veryFrequentSmallFiles, a 100MB file to smallFiles and a 200MB file is dropped. Because the
     * first matching band wins, a recent threshold above the frequent one leaves
     * frequentSmallFiles empty.
     */
    private List<PartitionManifest> splitFilesIntoTasks(
            PhysicalTableBean tableBean, int dayId, int bucketId, FileStatus[] fileStatuses, List<String> skipFiles)
            throws SQLException {

        long triggerSize = batchLoaderConfigInfo.getEventMergerTriggerSize();

        long triggerSizeRecent = batchLoaderConfigInfo.getEventMergerTriggerSizeRecent();

        long triggerFrequentSize = batchLoaderConfigInfo.getEventMergerTriggerFrequentSize();

        List<FileStatus> smallFiles = new ArrayList<>();
        List<FileStatus> veryFrequentSmallFiles = new ArrayList<>();
        List<FileStatus> frequentSmallFiles = new ArrayList<>();


        // 这里利用indexFile和patchFile的文件名规则过滤掉
        for (FileStatus fileStatus : fileStatuses) {

            // 跳过indexFile和patchFile文件
            if (fileStatus.getPath().getName().startsWith(".index")
                    || fileStatus.getPath().getName().startsWith(".patch")) {
                // Index and patch files are recognised only by their name prefix.
                continue;
            }

            // 跳过指定的文件
            if (null != skipFiles && skipFiles.contains(fileStatus.getPath().getName())) {
                // Skip entries are compared by bare file name within this one partition directory.
                logger.info("skipFile={}", fileStatus.getPath().getName());
                continue;
            }

            if (fileStatus.getLen() <= triggerSizeRecent) {
                // veryFrequentSmallFiles按更小的阈值
                veryFrequentSmallFiles.add(fileStatus);
            } else if (fileStatus.getLen() <= triggerFrequentSize) {
                // frequentSmallFiles按更小的阈值
                frequentSmallFiles.add(fileStatus);
            } else if (fileStatus.getLen() <= triggerSize) {
                smallFiles.add(fileStatus);
            }
        }

        List<PartitionManifest> tmpTasksList = new ArrayList<>();

        // 获取分区split数量及分区稳定性
        MutablePair<Integer, Integer> splitNumAndStability =
                partitionSplitEstimateUtil.getSplitNumAndStability(tableBean.getLogicalTableId(), dayId, bucketId);

        // Both values come from the estimate utility; only stability 0 or 1 is accepted below.
        int splitNum =  splitNumAndStability.left;
        int stability =  splitNumAndStability.right;

        // With a stable partition the bands are concatenated in band order, very frequent first,
        // and split together.
        if (1 == stability) {
            // 分区数据稳定时把所有小文件放在一起切分任务
            List<FileStatus> sortedFileStatuses = new ArrayList<>();

            sortedFileStatuses.addAll(veryFrequentSmallFiles);
            sortedFileStatuses.addAll(frequentSmallFiles);
            sortedFileStatuses.addAll(smallFiles);

            tmpTasksList = buildTasksForPartition(tableBean, dayId, bucketId, splitNum, sortedFileStatuses);

        } else if (0 == stability) {
            // 判断当前分区满足哪个阈值条件
            tmpTasksList = chooseTasksBySizeGroup(dayId, bucketId, splitNum, veryFrequentSmallFiles, frequentSmallFiles, smallFiles);

        } else {
            // Any other stability value stops buildMergeTaskQueue, and run catches the exception
            // and returns -2.
            throw new SQLException("partition stability is not 0 or 1");
        }

        return tmpTasksList;
    }


    /**
     * Asks the estimate utility for a split count over all small files; a result of 1 or less
     * (including 0 or negative) yields a single manifest with every file, otherwise the files go
     * through buildFilteredTasks with that count.
     */
    private List<PartitionManifest> buildTasksForPartition(PhysicalTableBean tableBean, int dayId, int bucketId,
                                                           int splitNum, List<FileStatus> smallFiles) throws SQLException {
        List<PartitionManifest> finalTasks = new ArrayList<>();

        int eventMergerSplitNum = partitionSplitEstimateUtil.calculateEventMergerSplitNum
                (tableBean.getLogicalTableId(), dayId, bucketId, smallFiles, splitNum);

        if (1 >= eventMergerSplitNum) {
            PartitionManifest partitionManifest = new PartitionManifest(dayId, bucketId);
            for (FileStatus fileStatus : smallFiles) {
                partitionManifest.getSourceFiles().add(fileStatus.getPath().getName());
            }

            // The same file-count watermark also applies in buildFilteredTasks: with a watermark
            // of 10, a partition holding 7 small files yields an empty list and is not queued.
            long waterMark = batchLoaderConfigInfo.getParquetNotIdealSizeFilesCountWaterMark();

            // 当前分区文件数小于水位线时不做合并
            if (partitionManifest.getSourceFiles().size() >= waterMark) {
                finalTasks.add(partitionManifest);
            }

        } else {
            finalTasks = buildFilteredTasks(dayId, bucketId, eventMergerSplitNum, smallFiles);
        }
        return finalTasks;
    }

    /**
     * Builds tasks for each band on its own with the same splitNum and returns only the first
     * non-empty result, in the order very frequent, frequent, other; the other bands are not
     * merged in this run. Returns an empty list when all three are empty.
     */
    private List<PartitionManifest> chooseTasksBySizeGroup(int dayId, int bucketId, int splitNum,
                                                           List<FileStatus> veryFrequentSmallFiles,
                                                           List<FileStatus> frequentSmallFiles,
                                                           List<FileStatus> smallFiles) {
        List<PartitionManifest> tasksVery = buildFilteredTasks(dayId, bucketId, splitNum, veryFrequentSmallFiles);
        List<PartitionManifest> tasksFrequent = buildFilteredTasks(dayId, bucketId, splitNum, frequentSmallFiles);
        List<PartitionManifest> tasksOther = buildFilteredTasks(dayId, bucketId, splitNum, smallFiles);

        List<PartitionManifest> tmpTasksList = new ArrayList<>();

        if (!tasksVery.isEmpty()) {
            tmpTasksList = tasksVery;
        } else if (!tasksFrequent.isEmpty()) {
            tmpTasksList = tasksFrequent;
        } else if (!tasksOther.isEmpty()) {
            tmpTasksList = tasksOther;
        }
        return tmpTasksList;
    }

    /**
     * Task grouping is left to getFinalTaskList; this method only drops manifests whose file count
     * is below the watermark.
     */
    private List<PartitionManifest> buildFilteredTasks(int dayId, int bucketId, int splitNum, List<FileStatus> smallFiles) {

        // 按split数量分组后的分区任务列表
        List<PartitionManifest> finalTasks
                = partitionSplitEstimateUtil.getFinalTaskList(smallFiles, splitNum, dayId, bucketId);

        long waterMark = batchLoaderConfigInfo.getParquetNotIdealSizeFilesCountWaterMark();

        // 当前分区文件数小于水位线时不做合并
        List<PartitionManifest> tmpList = new ArrayList<>();
        for (PartitionManifest partitionManifest : finalTasks) {
            if (partitionManifest.getSourceFiles().size() >= waterMark) {
                tmpList.add(partitionManifest);
            }
        }

        return tmpList;
    }

    /**
     * 解析需要跳过的parquet文件列表，按项目id和目录分组
     */
    private Map<Integer, Map<String, List<String>>> parseSkipFileList(String skipFileNames) {
        logger.info("skip parquet name list: {}", skipFileNames);

        Map<Integer, Map<String, List<String>>> fileMap = new HashMap<>();

        for (String fileName : skipFileNames.split(",")) {
            // 路径第4段为项目id，第8段为文件名
            List<String> parts = Arrays.asList(fileName.split("/"));

            int projectIdIndex = 3;
            int shortFileName = 7;

            int projectId = Integer.parseInt(parts.get(projectIdIndex));
            String justFileName = parts.get(shortFileName);

            // Removes the file name and its preceding "/" by length, giving the partition
            // directory used as the lookup key in buildMergeTaskQueue.
            String dirPath = fileName.substring(0, fileName.length() - justFileName.length() - 1);

            fileMap
                    .computeIfAbsent(projectId, k -> new HashMap<>())
                    .computeIfAbsent(dirPath, k -> new ArrayList<>())
                    .add(justFileName);
        }

        return fileMap;
    }

    /**
     * 解析需要跳过project名称列表
     */
    private List<Integer> resolveSkipProjectIds(String skipProjectNameList) throws SQLException {
        logger.info("skip project name list: {}", skipProjectNameList);

        List<Integer> skipProjectIds = new ArrayList<>();

        ProjectDao projectDao = new ProjectDao();

        for (String projectName : Splitter.on(",").split(skipProjectNameList)) {
            ProjectBean projectBean = projectDao.getProjectByName(projectName);
            if (null == projectBean) {
                logger.error("failed to get project id by name: {}", projectName);
                throw new SQLException("failed to get project id");
            }
            skipProjectIds.add(projectBean.getId());
        }

        return skipProjectIds;
    }

    @Override
    public int run(String[] args) throws Exception {
        // Simplified clusters do nothing and report success.
        if (globalConfigInfo.getSimplifiedCluster()) {
            logger.info("simplified cluster no need to run merger.");
            return 0;
        }

        String skipProjectNameList = batchLoaderConfigInfo.getEventMergerSkipProjectNameList();
        Set<Integer> skipProjectIdSet = new HashSet<>();
        if (!skipProjectNameList.isEmpty()) {
            List<Integer> skipProjectIdList = resolveSkipProjectIds(skipProjectNameList);
            skipProjectIdSet.addAll(skipProjectIdList);
        }

        String skipParquetFileList = batchLoaderConfigInfo.getEventMergerSkipParquetFileNameList();
        if (!skipParquetFileList.isEmpty()) {
            skipFileMap = parseSkipFileList(skipParquetFileList);
        }

        try {
            logger.info("Start to run event merger");

            // 获取parquet项目
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            ProjectContainer<PhysicalTableBean> physicalTableContainer
                    = physicalTableDao.getAllParquetPhysicalTables();
            // Drops the null key, projects with no table, tables with no HDFS path and projects
            // named in the skip list before any merging starts.
            for (Integer projectId : physicalTableContainer.keySet()) {
                if (null == projectId) {
                    physicalTableContainer.remove(null);
                } else if (null == physicalTableContainer.get(projectId)) {
                    physicalTableContainer.remove(projectId);
                } else if (physicalTableContainer.get(projectId).getHdfsPath() == null) {
                    physicalTableContainer.remove(projectId);
                } else if (skipProjectIdSet.contains(projectId)) {
                    physicalTableContainer.remove(projectId);
                }
            }

            // Projects run in ascending id order; an exception in one project ends the run, so
            // projects with higher ids are not merged in that run.
            List<Integer> projectIdList = new ArrayList<>(physicalTableContainer.keySet());
            Collections.sort(projectIdList);
            for (int projectId : projectIdList) {
                mergePartitionTable(physicalTableContainer.get(projectId), projectId);
            }

            logger.info("Finish to run event merger");
        } catch (Exception e) {
            logger.error("eventMerger run fail", e);
            return -2;
        }

        return 0;
    }


    /**
     * For each manifest, sets its location and cuts its source files into size-bounded groups, and
     * each group becomes a cloned manifest serialized as one JSON line. Because NLineInputFormat
     * takes one line per split, each line runs as its own mapper. The largest group size sets the
     * mapper memory.
     */
    private Job createMergeJob(
            List<PartitionManifest> partitionList, PhysicalTableBean tableBean, String stagingPath, int projectId) throws Exception {

        StringBuilder jobInputFileContent = new StringBuilder();

        long maxBucketSize = 0;
        long totalBucketSize = 0;

        for (PartitionManifest partition : partitionList) {
            String assignLocation = Paths.get(
                    tableBean.getHdfsPath(), String.valueOf(partition.getDayId()), String.valueOf(partition.getEventBucketId())
            ).toString();
            partition.setLocation(assignLocation);

            // 按大小聚合Bucket，不超过BatchLoaderConfigInfo.getEventMergerMaxSize的大小作为一个Mapper的输入项
            List<Pair<List<String>, Long>> sourceFilesList = splitSourceFilesBySize(partition, assignLocation);

            for (Pair<List<String>, Long> sourceFiles : sourceFilesList) {
                if (sourceFiles.getRight() > maxBucketSize) {
                    maxBucketSize = sourceFiles.getRight();
                }
                totalBucketSize += sourceFiles.getRight();

                // Cloning gives each group its own source list while the original manifest keeps
                // every file for mergeDuplicatePartitions and commitMergeResult.
                PartitionManifest clonedPartition = SerializationUtils.clone(partition);
                clonedPartition.setSourceFiles(sourceFiles.getLeft());
                String task = Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(clonedPartition);
                logger.info("add final task. [size={}MB, conf='{}'] ", sourceFiles.getValue() / 1024 / 1024, task);
                jobInputFileContent.append(task).append("\n");
            }
        }

        // 输入输出目录
        if (hdfsClient.exists(stagingPath)) {
            // Clears leftovers from an earlier attempt that used the same record id and sequence,
            // so old input or output cannot mix into this job.
            hdfsClient.deleteDirectoryForce(stagingPath);
        }

        String jobInputDir = Paths.get(stagingPath, "input").toString();
        String jobOutputDir = Paths.get(stagingPath, "output").toString();

        // All task lines go into one file named input under the staging path, and the job reads it
        // as its input path.
        try (OutputStream targetFile = hdfsClient.create(jobInputDir, false)) {
            targetFile.write(jobInputFileContent.toString().getBytes());
        }

        Configuration conf = new Configuration(baseJobConf);
        MetaFacadeManager.getInstance().storeInConf(conf, metaClient, impalaClient, projectId);

        conf.set("EVENT_DATA_COMPRESSION_CODEC_NAME", batchLoaderConfigInfo.getEventDataCompressionCodecName());
        // The merge output size limit doubles as the Parquet file size limit passed to the
        // mappers.
        conf.setLong("parquet.file.max.size", batchLoaderConfigInfo.getEventMergerMaxSize());
        conf.set("sa.properties", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(SensorsAnalyticsUtils.getSAProperties()));
        conf.setInt("CURRENT_PROJECT_ID", projectId);

        int jobMaxMemory;
        // Worked example: with a 256MB merge max size, mapperOutputMemoryMb is 256, and if the
        // calculator returns 1024 for the largest group the mapper gets 1024 + 2 * 256 = 1536 MB.
        int maxBucketMemory = ParquetReaderCalculator.getMaxMemoryMb(maxBucketSize, batchLoaderConfigInfo.getEventMergerMaxMemoryMb());
        int mapperOutputMemoryMb = (int)(batchLoaderConfigInfo.getEventMergerMaxSize() / 1024 / 1024);

        // 算上mapper的输入和输出
        jobMaxMemory = maxBucketMemory + 2 * mapperOutputMemoryMb;
        BatchLoaderJob.setJobMemory(conf, jobMaxMemory, null);

        Job job = Job.getInstance(conf);
        // The name carries a timestamp and the project id, for example EventMerger-<time>-p12.
        job.setJobName(String.format("EventMerger-%s-p%d"
                , DateFormat.SHORT_DATETIME_FORMAT.format(new Date()), projectId));

        job.setJarByClass(EventMergerJob.class);
        job.setMapperClass(EventMergerMapper.class);
        job.setMapOutputKeyClass(Void.class);
        job.setMapOutputValueClass(Text.class);
        job.setInputFormatClass(NLineInputFormat.class);

        // Map-only job
        job.setNumReduceTasks(0);

        NLineInputFormat.addInputPath(job, new org.apache.hadoop.fs.Path(jobInputDir));
        // One line per split gives one mapper per task line, so the number of mappers equals the
        // number of groups, not the number of manifests.
        NLineInputFormat.setNumLinesPerSplit(job, 1);
        FileOutputFormat.setOutputPath(job, new org.apache.hadoop.fs.Path(jobOutputDir));

        // tasks num counts manifests in the batch, not the JSON lines written.
        logger.info("total input data size: {} MB, max bucket data size: {} MB, mapper max memory: {} MB, tasks num: {}",
                totalBucketSize / 1024 / 1024, maxBucketSize / 1024 / 1024, jobMaxMemory, partitionList.size());
        return job;
    }

    /**
     * 在保证分区输入数据大小、文件数的情况下，对分区进行分组。
     */
    private List<Pair<List<String>, Long>> splitSourceFilesBySize(PartitionManifest partition,
                                                                   final String location) throws IOException {
        // Sorts the manifest's own list in place by ascending file size, fetching both file
        // statuses on every comparison; an IOException makes the pair compare as equal, so the
        // order is not fully guaranteed.
        partition.getSourceFiles().sort((o1, o2) -> {
            try {
                return Long.valueOf(hdfsClient.getFileStatus(Paths.get(location, o1).toString()).getLen())
                        .compareTo(hdfsClient.getFileStatus(Paths.get(location, o2).toString()).getLen());
            } catch (IOException e) {
                logger.error("failed to get file status", e);
                return 0;
            }
        });

        long totalBucketSize = 0;
        List<String> sourceFileList = new ArrayList<>();
        List<Pair<List<String>, Long>> sourceFiles = new ArrayList<>();

        // Greedy grouping: a group closes once its total reaches the max size or its count goes
        // past the per-mapper file limit, so a group can hold one file more than that limit. With
        // a 256MB limit and files of 100MB each, the third file brings the total to 300MB and
        // closes a three-file group.
        for (String fileName : partition.getSourceFiles()) {
            String fileFullPath = Paths.get(location, fileName).toString();
            long fileSize = hdfsClient.getFileStatus(fileFullPath).getLen();
            totalBucketSize += fileSize;
            sourceFileList.add(fileName);
            if (totalBucketSize >= batchLoaderConfigInfo.getEventMergerMaxSize()
                    || sourceFileList.size() > batchLoaderConfigInfo.getEventMergerMaxFileCountPerMapper()) {
                sourceFiles.add(new MutablePair<>(sourceFileList, totalBucketSize));
                sourceFileList = new ArrayList<>();
                totalBucketSize = 0;
            }
        }

        // A single leftover file is folded into the last closed group instead of becoming a
        // one-file mapper; two or more leftovers form their own group, and zero add nothing.
        if (sourceFileList.size() == 1) {
            Pair<List<String>, Long> pair = sourceFiles.get(sourceFiles.size() - 1);
            pair.getLeft().addAll(sourceFileList);
            // MutablePair.setValue updates the right element, keeping the stored size in step with
            // the added file.
            pair.setValue(pair.getValue() + totalBucketSize);
        } else if (sourceFileList.size() >= 2) {
            sourceFiles.add(new MutablePair<>(sourceFileList, totalBucketSize));
        }

        return sourceFiles;
    }

    private void mergePartitionTable(PhysicalTableBean tableBean, int projectId) throws Exception {

        // The task queue is built once per project, so files that arrive during the run are not
        // merged until a later run.
        Queue<List<PartitionManifest>> unprocessedTasks = buildMergeTaskQueue(tableBean, projectId);

        // 批量提交Merge任务
        int taskSeq = 0;

        // ProgressManager is sized by the number of queued partition task lists, not by the number
        // of manifests.
        progressManager = new ProgressManager(unprocessedTasks.size());

        while (!unprocessedTasks.isEmpty()) {
            List<PartitionManifest> partitionList = new ArrayList<>();
            // Whole lists are polled until the manifest count reaches the concurrency limit, and a
            // list is never split, so a batch can go over it: with a limit of 10 and lists of 4, 4
            // and 4 manifests, all three end up in one 12-manifest batch.
            while (partitionList.size() < batchLoaderConfigInfo.getEventMergerConcurrenceNum()
                    && !unprocessedTasks.isEmpty()) {

                partitionList.addAll(unprocessedTasks.poll());
            }

            // If the variable is unset, string concatenation yields a staging directory named
            // "null_<seq>".
            String jobRecordId = System.getenv("SCHEDULER_JOB_RECORD_ID");
            logger.info("EventMerger jobRecordId = {}", jobRecordId);
            String stagingPath = Paths.get(tableBean.getHdfsPath(),
                    ".merged", ".staging", jobRecordId + "_" + taskSeq).toString();

            progressManager.setCurrentTaskNum(partitionList.size());

            logger.info("create job for task={}", partitionList);
            mrJob = createMergeJob(partitionList, tableBean, stagingPath, projectId);

            // submit returns without waiting, so the flag is set right after and getProgress can
            // report on the running job.
            mrJob.submit();

            isJobSubmitted = true;
            // The Hadoop job id is stored against the scheduler record so the record can be
            // matched to its cluster job.
            logger.info("Submit hadoop job {}, trackingURL: {}", mrJob.getJobID(), mrJob.getTrackingURL());
            // 记录hadoop jobId
            metaClient.replaceHadoopJobId(jobRecordId, mrJob.getJobID().toString());


            // waitForCompletion blocks until the job ends. A failed job throws, which run turns
            // into -2, so the staging directory is not deleted and isJobSubmitted stays true.
            mrJob.waitForCompletion(true);
            if (!mrJob.isSuccessful()) {
                String msg = String.format("fail to run event merger job. [jobId='%s']", mrJob.getJobID());
                throw new InterruptedException(msg);
            } else {
                logger.info("finish merge task={}", partitionList);
            }

            // 合并同一分区的结果，写manifest并移动到合并目录
            for (PartitionManifest partition : mergeDuplicatePartitions(partitionList)) {
                // One partition can produce several manifests and mapper lines, so they are
                // combined first and each (day, bucket) is committed once.
                commitMergeResult(mrJob, partition, tableBean, stagingPath);
            }

            progressManager.setFinishedTaskProgress(getProgress());

            isJobSubmitted = false;
            logger.info("delete event merger staging dir: {}", stagingPath);
            // Staging is removed only after every partition has been moved out of it.
            hdfsClient.deleteDirectoryForce(stagingPath);

            // Time is checked only between jobs, so a running job is never cut short; tasks still
            // queued at that point are not merged in this run.
            if (System.currentTimeMillis() / 1000 - startTimeSecs > batchLoaderConfigInfo.getEventMergerMaxRunSecs()) {
                logger.info("Event merger has run over max run time, exit to succeed.");
                break;
            }

            taskSeq += 1;
        }
    }

    // 按(day, bucket)合并属于同一分区的多个任务
    private Collection<PartitionManifest> mergeDuplicatePartitions(List<PartitionManifest> partitions) {
        // Combines manifests with the same (dayId, bucketId). The first one is cloned so the job's
        // own list stays unchanged, and later ones add their source files, rename entries and row
        // delta to the clone. Two manifests for (20, 3) with 5 and 6 files become one with 11
        // files.
        Map<Pair<Integer, Integer>, PartitionManifest> dayPartitions = new HashMap<>();
        for (PartitionManifest partition : partitions) {
            Pair<Integer, Integer> key = ImmutablePair.of(partition.getDayId(), partition.getEventBucketId());
            PartitionManifest existingPartition = dayPartitions.get(key);
            if (existingPartition == null) {
                dayPartitions.put(key, SerializationUtils.clone(partition));
            } else {
                existingPartition.getSourceFiles().addAll(partition.getSourceFiles());
                // For a rename key present in both manifests, the later manifest's value wins.
                existingPartition.getRenameFileMap().putAll(partition.getRenameFileMap());
                existingPartition.setRowCountDelta(existingPartition.getRowCountDelta() + partition.getRowCountDelta());
            }
        }
        return dayPartitions.values();
    }

    /**
     * Reads per-partition counters named like "[day:20,bucket:3]_input_count" from the
     * EVENT_MERGER group.
     */
    private void commitMergeResult(Job mrJob, PartitionManifest partitionManifest, PhysicalTableBean tableBean, String stagingPath) throws IOException {

        int dayId = partitionManifest.getDayId();
        int bucketId = partitionManifest.getEventBucketId();
        String prefix = String.format("[day:%d,bucket:%d]", dayId, bucketId);
        // 获取行数变化
        try {
            long inputRecordCount = mrJob.getCounters().findCounter("EVENT_MERGER", prefix + "_input_count").getValue();
            long outputRecordCount = mrJob.getCounters().findCounter("EVENT_MERGER", prefix + "_output_count").getValue();
            long skippedRecordCount = mrJob.getCounters().findCounter("EVENT_MERGER", prefix + "_skipped_count").getValue();

            logger.info("EventMergerJob partition[day={}, event_bucket={}], " +
                            "input_count={}, output_count={} skipped_count={}",
                    partitionManifest.getDayId(), partitionManifest.getEventBucketId(),
                    inputRecordCount, outputRecordCount, skippedRecordCount);

            // Input 1000 and output 990 give a delta of -10. If the counters cannot be read, the
            // delta summed in mergeDuplicatePartitions is kept.
            partitionManifest.setRowCountDelta(outputRecordCount - inputRecordCount);

        } catch (Exception e) {
            logger.warn("Can't get input output record counter.", e);
        }

        // Mapper output for the partition is expected at output/<day>/<bucket> under the staging
        // path.
        String stgOutputPartition = Paths.get(stagingPath, "output", String.valueOf(dayId), String.valueOf(bucketId)).toString();
        Path manifestPath = Paths.get(stgOutputPartition, MANIFEST);

        // The manifest is written inside the staging partition directory, so a single move carries
        // data and manifest into .merged together.
        try (OutputStream outputStream = hdfsClient.create(manifestPath.toString(), true)) {
            logger.info("begin,  write manifest for task={}", partitionManifest);
            outputStream.write(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(partitionManifest).getBytes());
        }

        // Move
        String dstDir = Paths.get(tableBean.getHdfsPath(), ".merged", String.valueOf(partitionManifest.getDayId()),
                String.valueOf(partitionManifest.getEventBucketId())).toString();

        String dstDir2 = Paths.get(tableBean.getHdfsPath(), ".merged", String.valueOf(partitionManifest.getDayId())).toString();

        // 目标manifest文件已存在时直接报错
        Path dstManifestPath = Paths.get(dstDir, MANIFEST);
        // An existing manifest means an earlier merge result is still in place; throwing here
        // prevents overwriting it and makes run return -2.
        if (hdfsClient.exists(dstManifestPath.toString())) {
            throw new IOException("target merged output dir is not empty:" + dstManifestPath.toString());
        }

        // 删除目标目录
        if (hdfsClient.exists(dstDir)) {
            // A destination without a manifest, for example leftover data, is removed so the move
            // can target a fresh path.
            hdfsClient.deleteDirectoryForce(dstDir);
        }

        // mkdir
        hdfsClient.mkdirIfNotExist(dstDir2);

        // The parent directory .merged/<day> is created just before this, so the move always has a
        // parent to land in.
        hdfsClient.move(stgOutputPartition, dstDir);
        logger.info("move merge result. [from='{}', to='{}']", stgOutputPartition, dstDir);
    }


    /**
     * 获得Eventmerger的进度
     *
     * @return 进度
     */
    @Override
    public synchronized float getProgress() throws Exception {
        // Returns 0 until the first job is created; after that, each call recomputes progress from
        // the current job. The merge loop also calls it after each batch to record finished
        // progress.
        if (progressManager == null || mrJob == null) {
            return 0.0f;
        } else {
            progressManager.calculateProgress(mrJob, isJobSubmitted);
            return progressManager.getProgress();
        }
    }

}
