/*
 * Applies a device-id remapping to event partitions in a MapReduce job and writes row-group patch
 * files instead of rewriting the Parquet data. setup validates the project id, sets the time zone
 * and properties, logs in with Kerberos and loads the remapping patch named by
 * DATA_PATCH_REMAPPING_FILE. Each input value is one JSON PartitionManifest. For each source file
 * the mapper reads records through a patch-aware reader, merges any existing patch, and feeds
 * per-user skip ranges and remapping info to a shared DataPatchGenerator. A patch is written only
 * when something changed. A copy of the manifest, with its source list cleared and renames
 * recorded, is written under the task's work output for that day and bucket.
 */
package com.sensorsdata.analytics.maintenance.device_id_remapping;

import com.sensorsdata.analytics.batchloader.data.RemappingEventData;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.SamplingGroupRange;
import com.sensorsdata.analytics.batchloader.parquetinputformat.EventDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.reader.ParquetWithPatchRecordReader;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceIdRemappingMapper extends Mapper<LongWritable, Text, Void, Text> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceIdRemappingMapper.class);

    /**
     * Reused for every source file and reset after each one, so one file's ranges never reach
     * another file's patch.
     */
    private DataPatchGenerator dataPatchGenerator;
    private RowGroupDataPatch rowGroupDataPatch;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration conf = context.getConfiguration();

        // -1 is the default used to detect a missing CURRENT_PROJECT_ID; the value itself is not
        // used further here.
        if (-1 == conf.getInt("CURRENT_PROJECT_ID", -1)){
            throw new IOException("fail to get project id in remapping mapper.");
        }
        String timezoneId = conf.get("DEFAULT_TIME_ZONE_ID");
        try {
            // A failure here exits the task JVM with status 1 instead of raising an IOException.
            DateTimeUtil.setDefaultTimeZoneInMapReduce(timezoneId);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            System.exit(1);
        }

        // The sa.properties entry holds JSON that is read into Properties and installed globally
        // before the Kerberos login.
        Properties properties = Constants.DEFAULT_OBJECT_MAPPER.readValue(context.getConfiguration().get("sa.properties"), Properties.class);

        SensorsAnalyticsUtils.setProperties(properties);

        try {
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            throw new IOException("fail to login kerberos.", e);
        }

        dataPatchGenerator = new DataPatchGenerator();

        // 读取 remapping 文件
        String remappingFile = conf.get("DATA_PATCH_REMAPPING_FILE");
        // Loaded once per task and handed to every record reader this mapper creates.
        rowGroupDataPatch = DataPatchFileUtil.readFromFile(new Path(remappingFile), conf);
        logger.info("finish to setup. remapping file: {}", remappingFile);
    }

    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
        PartitionManifest manifest = Constants.DEFAULT_OBJECT_MAPPER.readValue(value.getBytes(),
                PartitionManifest.class);
        FileSystem fileSystem = FileSystem.get(context.getConfiguration());

        EventDataParquetInputFormat inputFormat = new EventDataParquetInputFormat();
        // Deep-copied through a JSON round trip, so clearing the copy's source files does not
        // empty the list being iterated below.
        PartitionManifest outputManifest = Constants.DEFAULT_OBJECT_MAPPER.readValue(
                Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(manifest),
                PartitionManifest.class
        );
        outputManifest.getSourceFiles().clear();

        for (String partitionFile: manifest.getSourceFiles()) {
            // use partitionFile to create file-based record reader
            Path filePath = new Path(manifest.getLocation(), partitionFile);
            FileStatus fileStatus = fileSystem.getFileStatus(filePath);
            // The split spans the whole file from offset 0 and gives no host hints.
            FileSplit fileSplit = new FileSplit(filePath, 0, fileStatus.getLen(), null);
            try (ParquetWithPatchRecordReader reader = new ParquetWithPatchRecordReader(
                    inputFormat.createRecordReader(fileSplit, context),
                    rowGroupDataPatch)) {
                reader.initialize(fileSplit, context);

                // An existing patch lives beside the data as ".patch." followed by the partition
                // file name.
                String patchFile = String.format(".patch.%s", partitionFile);
                Path patchFilePath = new Path(manifest.getLocation(), patchFile);
                boolean isOldPatchFileExist = fileSystem.exists(patchFilePath);
                if (isOldPatchFileExist) {
                    logger.info("old patch file exist: {}", patchFilePath);
                    // The earlier patch is registered with both the generator and the reader; this
                    // local shadows the remapping-patch field.
                    RowGroupDataPatch rowGroupDataPatch = DataPatchFileUtil.readFromFile(patchFilePath, context.getConfiguration());
                    dataPatchGenerator.addRowGroupDataPath(rowGroupDataPatch);
                    reader.addRowGroupDataPatch(rowGroupDataPatch);
                }

                logger.info("init record recorder. [path={}]", partitionFile);

                // 一个 parquet 分片，完成 remapping 操作，得到 row group 合并列表，生成 Patch 文件
                RemappingEventData currentERem = null;
                // Records are flushed per run of equal user ids: the previous record is recorded
                // only when the user id changes, and the last one after the loop. For example,
                // user ids 5, 5, 7 record the second 5 when 7 arrives, then 7 at the end.
                RemappingEventData prevERem = null;
                while (reader.nextKeyValue()) {
                    currentERem = reader.getCurrentValue();
                    // The counters count every record, although only the last record of each user
                    // run reaches the generator.
                    if (currentERem.isSkipped()) {
                        // total skipped count
                        context.getCounter("SENSORS_ANALYTICS", "skip_count").increment(1);
                    }
                    if (currentERem.isRemapped()) {
                        // total remap count
                        context.getCounter("SENSORS_ANALYTICS", "remapping_count").increment(1);
                    }
                    if (null != prevERem && prevERem.getEventData().getUserId() != currentERem.getEventData().getUserId()) {
                        // source user id changed, add remapping info or skipped row group range
                        recordEventData(prevERem);
                    }
                    prevERem = currentERem;
                }
                if (null != prevERem) {
                    recordEventData(prevERem);
                }

                if (dataPatchGenerator.isPatchChanged()) {
                    Path taskOutputDir;
                    if (!isOldPatchFileExist) {
                        taskOutputDir = new Path(getTaskOutputDir(context, manifest),
                                String.format("data/patch/%s", patchFile));
                    } else {
                        // generate a new file name
                        SamplingGroupRange samplingGroupRange = SamplingGroupUtil.getSamplingGroupRangeFromFileName(partitionFile);
                        String patchName = DataPatchFileUtil.getUniqueFileName(context);
                        if (null != samplingGroupRange) {
                            patchName = SamplingGroupUtil.getFileNameWithSGRange(patchName, samplingGroupRange.getMin(), samplingGroupRange.getMax());
                        }
                        // record rename info
                        outputManifest.getRenameFileMap().put(partitionFile, patchName);
                        taskOutputDir = new Path(getTaskOutputDir(context, manifest),
                                String.format("data/patch/.patch.%s", patchName));
                    }
                    DataPatchFileUtil.writeToFile(taskOutputDir,
                            dataPatchGenerator.getRowGroupDataPatch(), context.getConfiguration());
                }
            }
            // Runs after the reader is closed and before the next file, so each file starts from
            // an empty generator.
            dataPatchGenerator.reset();
        }

        // write manifest
        writeManifest(context, outputManifest);
    }

    /**
     * A record can be both skipped and remapped, in which case both parts are added.
     */
    private void recordEventData(RemappingEventData eventData) {
        if (eventData.isSkipped()) {
            dataPatchGenerator.addSkipRowRange(eventData.getSkipRowRange());
        }
        if (eventData.isRemapped()) {
            dataPatchGenerator.addUserRemappingInfo(eventData.getRemappingInfo());
        }
    }

    private void writeManifest(Context context, PartitionManifest manifest) throws IOException, InterruptedException {
        Path manifestFilePath = new Path(getTaskOutputDir(context, manifest), "manifest");
        // Overwrite is on, so a rerun of the task replaces an existing manifest.
        try (OutputStream outputStream = FileSystem.get(context.getConfiguration()).create(manifestFilePath, true)) {
            logger.info("begin write manifest for task={}", manifest);

            outputStream.write(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(manifest).getBytes());
        }
    }

    private String getTaskOutputDir(final Context context, final PartitionManifest manifest) throws IOException, InterruptedException {
        Path outputPath = FileOutputFormat.getWorkOutputPath(context);
        // The directory layout is work output, day id, then bucket id, with a trailing slash; for
        // example, day 19000 and bucket 3 give "<work>/19000/3/".
        return String.format("%s/%d/%d/", outputPath.toString(),
                manifest.getDayId(),
                manifest.getEventBucketId());
    }
}
