/*
 * Rewrites Parquet event data for a device-id remapping by running map-only Hadoop jobs over the
 * affected partitions, then moving each job's per-partition patch output into the table's
 * `.merged` tree. `init` must run first: it finds the Parquet physical table and fixes the HDFS
 * path of the serialized remapping patch. `runEventRemappingJob` writes that patch, queues the
 * partitions in the job's day range, and processes them in batches of up to five, one job per
 * batch, each with its own staging directory that is deleted afterwards. `getProgress` reads the
 * shared `ProgressManager`, `mrJob` and `isJobSubmitted` fields that the batch loop updates, and
 * `cleanup` deletes the patch file.
 */
package com.sensorsdata.analytics.maintenance.device_id_remapping;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.utils.ParquetReaderCalculator;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;
import com.sensorsdata.analytics.maintenance.utils.ProgressManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.NLineInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重构数据，设备id方式：集群重构数据
 */
public class DeviceIdRemappingTaskCluster extends RemappingTask {
    private static final Logger logger = LoggerFactory.getLogger(DeviceIdRemappingTaskCluster.class);

    /**
     * Configuration key that passes the HDFS path of the patch file to each mapper.
     */
    public static final String REMAPPING_FILE = "DATA_PATCH_REMAPPING_FILE";
    /**
     * Configuration key under which the SA properties are passed to the job as a JSON string.
     */
    static final String CONF_SA_PROPERTIES = "sa.properties";

    private String remappingFilePath;
    private ProgressManager progressManager;
    private Job mrJob;
    /**
     * Set to true right after a batch's job is submitted and reset once that batch's outputs are
     * moved. It is passed to `ProgressManager.calculateProgress`, so progress is computed
     * differently while a job is in flight.
     */
    private boolean isJobSubmitted = false;

    DeviceIdRemappingTaskCluster(DeviceIdRemappingJob remappingJob) {
        super(remappingJob);
    }

    @Override
    void init(int projectId) throws Exception {
        super.init(projectId);
        // Looks up the project's Parquet physical table; a null result stops the task before any
        // HDFS work starts.
        targetEventTable = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "PARQUET", null, 0);
        if (targetEventTable == null) {
            String msg = "Physical table not find by project id: " + projectId;
            logger.error(msg);
            throw new Exception(msg);
        }
        // The path contains `jobRecordId`, so each remapping record writes its patch to its own
        // file under `DeviceIdRemapping`.
        this.remappingFilePath = String.format("%s/DeviceIdRemapping/%s/data_patch.thrift",
                BatchLoaderConstants.RUNTIME_BASE, jobRecordId);
    }

    @Override
    void runEventRemappingJob(int projectId) throws Exception {
        writeRemappingPatchFile();

        Queue<PartitionManifest> eventPartitions = collectEventPartitionsToRemap();
        int currentBatchNo = 0;
        int totalTaskCount = eventPartitions.size();
        int processedTaskCount = 0;
        // The random prefix plus the batch number gives every batch a fresh staging directory, for
        // example `<uuid>_0` and then `<uuid>_1`.
        String outputPrefixDir = UUID.randomUUID().toString();
        progressManager = new ProgressManager(totalTaskCount);

        while (!eventPartitions.isEmpty()) {
            // 每个 MR job 最多处理 5 个分区
            List<PartitionManifest> list = new ArrayList<>();
            // Drains up to five partitions per job; for example, 12 queued partitions become
            // batches of 5, 5 and 2.
            for (int i = 0; i < 5 && !eventPartitions.isEmpty(); i++) {
                list.add(eventPartitions.poll());
            }
            String remappingDir = Paths.get(targetEventTable.getHdfsPath(), ".merged", ".staging", outputPrefixDir + "_" + currentBatchNo).toString();
            progressManager.setCurrentTaskNum(list.size());
            logger.info("create job for task={}", list);
            mrJob = createRemappingMrJob(list, remappingDir, projectId);
            mrJob.submit();
            logger.info("Submit hadoop job {}, trackingURL: {}", mrJob.getJobID(), mrJob.getTrackingURL());
            isJobSubmitted = true;
            // 及时把本次要执行的 job id 刷新到元数据管理端
            remappingJob.getMetaClient().replaceHadoopJobId(jobRecordId, mrJob.getJobID().toString());

            // Blocks until the job ends. On failure the exception leaves this batch's staging
            // directory in place, and partitions moved by earlier batches stay moved.
            mrJob.waitForCompletion(true);
            if (!mrJob.isSuccessful()) {
                String message = String.format("fail to run device id remapping job. [jobId='%s']", mrJob.getJobID());
                throw new BatchLoaderException(message);
            }

            for (PartitionManifest manifest : list) {
                // Mappers write each partition under `output/<dayId>/<bucketId>`, and this loop
                // rebuilds that path for each manifest in the batch.
                String partitionOutputDir = Paths.get(remappingDir, "output", String.valueOf(manifest.getDayId()),
                        String.valueOf(manifest.getEventBucketId())).toString();
                String manifestPath = Paths.get(partitionOutputDir, "manifest").toString();
                String dataPatchPath = Paths.get(partitionOutputDir, "data", "patch").toString();

                HDFSClient hdfsClient = remappingJob.getHdfsClient();

                // A partition needs both its `manifest` and its `data/patch` outputs to be merged;
                // if either is missing, it is skipped.
                if (!hdfsClient.exists(manifestPath) || !hdfsClient.exists(dataPatchPath)) {
                    //没有生成 patch 文件，则不需要 merge
                    logger.info("no patch file generated for path: {}", partitionOutputDir);
                    continue;
                }

                String partitionDir = Paths.get(targetEventTable.getHdfsPath(),
                        ".merged",
                        String.valueOf(manifest.getDayId()),
                        String.valueOf(manifest.getEventBucketId())).toString();

                String dayDir = Paths.get(targetEventTable.getHdfsPath(),
                        ".merged",
                        String.valueOf(manifest.getDayId())).toString();

                // An existing `manifest` in the merged target means a finished merge result is
                // already there, so the loop throws rather than overwrite it. A target directory
                // without a manifest is treated as leftover and deleted on the next step.
                Path mergeManifestPath = Paths.get(partitionDir, "manifest");
                if (hdfsClient.exists(mergeManifestPath.toString())) {
                    throw new BatchLoaderException("target merged output dir is not empty:" + mergeManifestPath.toString());
                }

                if (hdfsClient.exists(partitionDir)) {
                    hdfsClient.deleteDirectoryForce(partitionDir);
                }

                // The day-level parent is created first so the move lands at
                // `.merged/<dayId>/<bucketId>`.
                hdfsClient.mkdirIfNotExist(dayDir);
                hdfsClient.move(partitionOutputDir, partitionDir);

                logger.info("move patch result. [from='{}', to='{}']", partitionOutputDir, partitionDir);
            }
            // Progress is captured while `isJobSubmitted` is still true, then the flag is cleared
            // for the next batch.
            progressManager.setFinishedTaskProgress(getProgress());
            isJobSubmitted = false;

            logger.info("delete remapping staging dir: {}", remappingDir);
            // The staging directory is removed only after all of the batch's outputs have been
            // moved out of it.
            remappingJob.getHdfsClient().deleteDirectoryForce(remappingDir);
            currentBatchNo++;
            processedTaskCount += list.size();
            logger.info("current task progress: [{}/{}]", processedTaskCount, totalTaskCount);
        }
    }

    /**
     * The patch file is written only when the patch carries a user remapping list or skip row
     * ranges. Any earlier file at the same path is deleted first.
     */
    private void writeRemappingPatchFile() throws IOException {
        // 存储重构数据到 hdfs
        if (rowGroupDataPatch.isSetUser_remapping_list() || rowGroupDataPatch.isSetSkip_row_ranges()) {
            HDFSClient hdfsClient = remappingJob.getHdfsClient();
            if (hdfsClient.exists(remappingFilePath)) {
                hdfsClient.deleteFile(remappingFilePath);
            }
            DataPatchFileUtil.writeToFile(new org.apache.hadoop.fs.Path(remappingFilePath), rowGroupDataPatch, remappingJob.getConfiguration());
        }
    }

    /**
     * Keeps the partitions whose `dayId` lies within the job's inclusive start and end days. It
     * records each partition's data file names in `getSourceFiles`, ignoring names starting with
     * `.index` or `.patch`, and drops partitions with no remaining files. Those source file lists
     * become part of the JSON that the job reads as input.
     */
    private Queue<PartitionManifest> collectEventPartitionsToRemap() throws Exception {
        // 获取表所有分区的 file
        List<PartitionManifest> manifestList = SqlSnippet.getAllPartitions(remappingJob.getImpalaClient(),
                this.targetEventTable.getDb(),
                this.targetEventTable.getTableName());
        Queue<PartitionManifest> queue = new LinkedBlockingDeque<>();

        for (PartitionManifest manifest : manifestList) {
            //只保留这次重构数据相关的分区文件
            if (manifest.getDayId() < remappingJob.getStartDayId() || manifest.getDayId() > remappingJob.getEndDayId()) {
                continue;
            }
            // 读取分区下原始数据文件列表
            FileStatus[] statuses = remappingJob.getHdfsClient().listStatus(new org.apache.hadoop.fs.Path(manifest.getLocation()));
            for (FileStatus status : statuses) {
                if (status.getPath().getName().startsWith(".index")
                        || status.getPath().getName().startsWith(".patch")
                ) {
                    continue;
                }
                manifest.getSourceFiles().add(status.getPath().getName());
            }
            if (manifest.getSourceFiles().isEmpty()) {
                continue;
            }
            logger.info("To do event partition: day={}, bucketId={}, location={}", manifest.getDayId(),
                    manifest.getEventBucketId(), manifest.getLocation());
            queue.add(manifest);
        }
        return queue;
    }

    /**
     * Builds one map-only job per batch. The input file holds one JSON-serialized
     * `PartitionManifest` per line, and `NLineInputFormat` with one line per split gives each
     * partition its own mapper. The mapper output goes to `remappingDir/output`.
     */
    private Job createRemappingMrJob(List<PartitionManifest> manifests, String remappingDir, int projectId) throws Exception {

        HDFSClient hdfsClient = remappingJob.getHdfsClient();
        StringBuilder sb = new StringBuilder();
        for (PartitionManifest manifest : manifests) {
            // 输入文件内容是序列化成 json string 的 PartitionManifest，一行对应一个 PartitionManifest
            sb.append(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(manifest)).append("\n");
        }
        // Clears any previous contents of the staging directory so the input file and output
        // directory start empty.
        if (hdfsClient.exists(remappingDir)) {
            hdfsClient.deleteDirectoryForce(remappingDir);
        }
        String inputFile = Paths.get(remappingDir, "input").toString();
        String outputDir = Paths.get(remappingDir, "output").toString();

        try (OutputStream outputStream = hdfsClient.create(inputFile, false)) {
            outputStream.write(sb.toString().getBytes());
        }

        Configuration configuration = new Configuration(remappingJob.getConfiguration());
        configuration.set(CONF_SA_PROPERTIES, Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(SensorsAnalyticsUtils.getSAProperties()));
        configuration.setInt("CURRENT_PROJECT_ID", projectId);
        configuration.set(REMAPPING_FILE, remappingFilePath);

        BatchLoaderConfigInfo merge = remappingJob.getBatchLoaderConfigInfo();
        // Mapper memory is the calculator's result plus twice the merger's maximum size in MiB.
        // For example, a max size of 268435456 bytes gives 256, which adds 512 MB.
        int mb = ParquetReaderCalculator.getMaxMemoryMb(
                0L, merge.getEventMergerMaxMemoryMb())
                + (int) (merge.getEventMergerMaxSize() / 1024L / 1024L) * 2;
        BatchLoaderJob.setJobMemory(configuration, mb, null);
        logger.info("set mapper max memory mb: {}", mb);
        // Only `user_id` is listed as a needed event property, and it is passed to the job as a
        // JSON array.
        Set<String> neededEventProperties = new HashSet<>();
        neededEventProperties.add("user_id");
        configuration.set("NEEDED_EVENT_PROPERTIES",
                Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(neededEventProperties));
        Job job = Job.getInstance(configuration);
        job.setJobName(String.format("DeviceIdRemapping-%s-p%d", DateFormat.SHORT_DATETIME_FORMAT.format(new Date()), projectId));
        job.setJarByClass(DeviceIdRemappingTaskCluster.class);
        job.setMapperClass(DeviceIdRemappingMapper.class);
        job.setMapOutputKeyClass(Void.class);
        job.setMapOutputValueClass(Text.class);
        job.setInputFormatClass(NLineInputFormat.class);
        // With zero reducers, each mapper's output is written directly under the output directory.
        job.setNumReduceTasks(0);
        NLineInputFormat.addInputPath(job, new org.apache.hadoop.fs.Path(inputFile));
        NLineInputFormat.setNumLinesPerSplit(job, 1);
        FileOutputFormat.setOutputPath(job, new org.apache.hadoop.fs.Path(outputDir));
        return job;
    }

    @Override
    void cleanup() throws Exception {
        HDFSClient hdfsClient = remappingJob.getHdfsClient();
        if (hdfsClient.exists(remappingFilePath)) {
            hdfsClient.deleteFile(remappingFilePath);
        }
    }

    @Override
    public synchronized float getProgress() throws IOException {
        if (progressManager != null && mrJob != null) {
            progressManager.calculateProgress(mrJob, isJobSubmitted);
            return progressManager.getProgress();
        }
        return 0;
    }
}
