/*
 * Merges the Parquet source files of one partition, named by a JSON manifest given as each input
 * value, into new merged files. Each source file gets a reader that applies its optional ".patch."
 * file, and the readers sit in a priority queue ordered by sampling group, then user id, then real
 * timestamp, so repeated polling performs a k-way merge. Rows equal to the previous reference row
 * are dropped, skipped rows are counted, and remapped rows are buffered. The remaining rows stream
 * to writers whose close hook renames each file by its sampling group range and records a row
 * group index. After the queue drains, the buffered remapped rows are sorted with the same
 * ordering and written as a second batch.
 */
package com.sensorsdata.analytics.maintenance.event_merger;

import com.sensorsdata.analytics.batchloader.data.RemappingEventData;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.parquetinputformat.EventDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.reader.ParquetWithPatchRecordReader;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMergerMapper extends Mapper<LongWritable, Text, Void, Text> {

    private static final Logger logger = LoggerFactory.getLogger(EventMergerMapper.class);

    private int projectId;
    static final String CONF_SA_PROPERTIES = "sa.properties";
    /**
     * Filled by each writer's close hook, keyed by the renamed file path; written out as index
     * files and cleared after each close of the writer wrapper.
     */
    private Map<String, RowGroupIndex> rowGroupIndexMap = new HashMap<>();
    /**
     * Remapped rows whose user id has already been replaced; their new ids would break the merge
     * order, so they are sorted and written after the main pass and then cleared.
     */
    private List<EventData> remappingEventDataList = new ArrayList<>();

    /**
     * Instance-level totals incremented in map and added to the per-partition counters at its end.
     */
    private long totalInputCount = 0;
    private long totalOutputCount = 0;
    private long skipRowCount = 0;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration configuration = context.getConfiguration();
        // The default of -1 marks a missing setting, and setup then fails.
        projectId = configuration.getInt("CURRENT_PROJECT_ID", -1);

        if (-1 == projectId) {
            throw new IOException("fail to get project id in merger mapper.");
        }

        /** set default timezone */
        String defaultTimezoneId = configuration.get("DEFAULT_TIME_ZONE_ID");
        try {
            // Failures in this block and the next stop the task JVM through System.exit instead of
            // throwing.
            DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimezoneId);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            System.exit(1);
        }

        try {
            // The properties arrive as JSON and are installed before autoLogin is called.
            SensorsAnalyticsUtils.setProperties(Constants.DEFAULT_OBJECT_MAPPER.readValue(context.getConfiguration().get(CONF_SA_PROPERTIES), Properties.class));
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            logger.error("fail to set kerberos.", e);
            System.exit(1);
        }
    }

    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
        // One manifest describes one day and bucket partition, and the whole merge for it runs
        // inside this single call.
        PartitionManifest manifest = Constants.DEFAULT_OBJECT_MAPPER.readValue(value.getBytes(), PartitionManifest.class);
        Configuration configuration = context.getConfiguration();
        MetaFacadeManager.getInstance().initFromConf(configuration);
        int eventBucketId = manifest.getEventBucketId();
        int dayId = manifest.getDayId();
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        if (null == metaFacade) {
            throw new IOException("fail to get meta facade for projectId=" + projectId);
        }

        // Queue capacity equals the number of source files; the ordering comes from the comparator
        // in createReaderQueue.
        PriorityQueue<RecordReader<Void, RemappingEventData>> queue = createReaderQueue(manifest);
        FileSystem fileSystem = FileSystem.get(configuration);

        for (String sourceFile : manifest.getSourceFiles()) {
            EventDataParquetInputFormat eventDataParquetInputFormat = new EventDataParquetInputFormat();
            Path path = new Path(Paths.get(manifest.getLocation(), sourceFile).toString());
            FileStatus status = fileSystem.getFileStatus(path);
            // The patch sits beside its source, so for source "part-0" under location L the reader
            // checks L/.patch.part-0.
            Path patchPath = new Path(Paths.get(manifest.getLocation(), String.format(".patch.%s", sourceFile)).toString());

            RowGroupDataPatch rowGroupDataPatch = null;
            if (fileSystem.exists(patchPath)) {
                rowGroupDataPatch = DataPatchFileUtil.readFromFile(patchPath, configuration);
            }
            // The split spans the whole file, so a single reader covers all of its rows.
            FileSplit split = new FileSplit(path, 0, status.getLen(), null);
            RecordReader<Void, RemappingEventData> recordReader = new ParquetWithPatchRecordReader(
                    eventDataParquetInputFormat.createRecordReader(split, context),
                    rowGroupDataPatch);
            recordReader.initialize(
                    split,
                    context);

            logger.info("init record recorder. [path={}], exist patch file: {}", sourceFile, rowGroupDataPatch != null);

            // Priming the reader makes a current value available for the comparator; a file with
            // no rows never enters the queue.
            if (recordReader.nextKeyValue()) {
                queue.add(recordReader);
            }
        }

        // One index is shared by every writer the factory creates: it gathers the user ids written
        // and is reset in the close hook once the row group index has been built.
        UserIdRangeIndex index = new UserIdRangeIndex();
        MultipleWriterWrapper multipleWriterWrapper = new MultipleWriterWrapper<>(context, UUID.randomUUID().toString(),
                (path, ctx) -> {

                    WriterContext writerContext = new WriterContext();
                    writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(eventBucketId));
                    writerContext.setMapReduceContext(ctx);
                    writerContext.setMetaFacade(metaFacade);
                    EventDataParquetWriter writer = new EventDataParquetWriter(new Path(path), writerContext);
                    // The close hook builds the row group index from the collected ids, renames
                    // the file to carry the min and max sampling group, and stores the index under
                    // the new path.
                    writer.setOnClose(() -> {
                        RowGroupIndex rowGroupIndex = writer.createRowGroupIndex(index);
                        String newPath = SamplingGroupUtil.getFileNameWithSGRange(path, index.getSamplingGroupRange().getMin(), index.getSamplingGroupRange().getMax());
                        renameWithSamplingGroup(fileSystem, path, newPath);
                        rowGroupIndexMap.put(newPath, rowGroupIndex);
                        index.reset();
                        return null;
                    });
                    return writer;
                });

        // For day 100 and bucket 3 this is "100/3/".
        String randomPath = dayId + "/" + eventBucketId + "/";
        long stepCount = 0;
        long logStep = 100000;
        // The merged count is added in batches of logStep rather than row by row.
        Counter counter = context.getCounter("SENSORS_ANALYTICS", "merged_count");

        // Reference row for the duplicate check; only written or duplicate rows update it, because
        // a continue jumps past the assignment below while still running finally.
        EventData eventDataHistory = null;
        while (!queue.isEmpty()) {
            totalInputCount += 1;
            // The poll returns the reader whose current row sorts first; finally advances that
            // reader and re-adds it so the queue reorders on its next row.
            RecordReader<Void, RemappingEventData> consumer = queue.poll();
            RemappingEventData remappingEventData = consumer.getCurrentValue();
            EventData eventData = remappingEventData.getEventData();

            try {
                // Only the immediately previous reference row is compared, which relies on the
                // queue order placing equal rows next to each other.
                if (!EventUniqueKey.isDuplicate(eventData, eventDataHistory)) {
                    if (remappingEventData.isSkipped()) {
                        skipRowCount += 1;
                        // skipped rows do not become the duplicate-check reference
                        continue;
                    } else if (remappingEventData.isRemapped()) {
                        // The remapped row takes its new user id now, but writing it here would
                        // break the user id order of the output, so it is buffered.
                        eventData.setUserId(remappingEventData.getRemappingInfo().getRemapping_user_id());
                        remappingEventDataList.add(eventData);
                        continue;
                    } else {
                        multipleWriterWrapper.write(randomPath + "/data/merged/", eventData);
                        index.addUserId(eventData.getUserId());
                        totalOutputCount += 1;
                    }
                } else {
                    // Duplicates are counted and not written.
                    context.getCounter("SENSORS_ANALYTICS", "duplicated_count").increment(1);
                }
                eventDataHistory = eventData;
            } finally {
                // This runs on continue as well, so each polled reader advances exactly once;
                // exhausted readers are closed instead of re-queued.
                if (consumer.nextKeyValue()) {
                    queue.add(consumer);
                } else {
                    consumer.close();
                }

                // Every logStep rows (100000), progress is reported and the accumulated count is
                // added to the counter.
                if (++stepCount >= logStep) {
                    context.progress();
                    counter.increment(stepCount);
                    stepCount = 0;
                }
            }
        }
        // Closing fires each writer's close hook, which fills rowGroupIndexMap before the index
        // files are created.
        multipleWriterWrapper.close();
        IndexUtil.createIndexFiles(rowGroupIndexMap, context);
        rowGroupIndexMap.clear();
        if (!remappingEventDataList.isEmpty()) {
            // The ordering matches the reader queue comparator, so the remapped rows land in
            // separate files that are themselves sorted by sampling group, user id and timestamp.
            remappingEventDataList.sort((eventData1, eventData2) -> {
                try {
                    long userId1 = eventData1.getUserId();
                    long userId2 = eventData2.getUserId();
                    int samplingGroupId1 = SamplingGroupUtil.calcSamplingGroup(userId1);
                    int samplingGroupId2 = SamplingGroupUtil.calcSamplingGroup(userId2);
                    if (samplingGroupId1 != samplingGroupId2) {
                        return Integer.compare(samplingGroupId1, samplingGroupId2);
                    } else if (userId1 != userId2) {
                        return Long.compare(userId1, userId2);
                    } else {
                        return Long.compare(eventData1.getRealTimestamp(), eventData2.getRealTimestamp());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The same factory and shared index serve this second batch; the close hook reset the
            // index after the first batch.
            for (EventData eventData : remappingEventDataList) {
                multipleWriterWrapper.write(randomPath + "/data/merged/", eventData);
                index.addUserId(eventData.getUserId());
                totalOutputCount += 1;
            }
            multipleWriterWrapper.close();
            IndexUtil.createIndexFiles(rowGroupIndexMap, context);
            rowGroupIndexMap.clear();
            remappingEventDataList.clear();
        }

        // For day 100 and bucket 3, the counters are named "[day:100,bucket:3]_input_count" and so
        // on.
        String prefix = String.format("[day:%d,bucket:%d]", dayId, eventBucketId);
        context.getCounter("EVENT_MERGER", prefix + "_input_count").increment(totalInputCount);
        context.getCounter("EVENT_MERGER", prefix + "_output_count").increment(totalOutputCount);
        context.getCounter("EVENT_MERGER", prefix + "_skipped_count").increment(skipRowCount);

    }

    /**
     * Checked exceptions from getCurrentValue are wrapped in RuntimeException because a Comparator
     * cannot throw them.
     */
    private PriorityQueue<RecordReader<Void, RemappingEventData>> createReaderQueue(PartitionManifest manifest) {
        return new PriorityQueue<>(manifest.getSourceFiles().size(), (consumer1, consumer2) -> {
            try {
                long userId1 = consumer1.getCurrentValue().getEventData().getUserId();
                long userId2 = consumer2.getCurrentValue().getEventData().getUserId();

                int samplingGroupId1 = SamplingGroupUtil.calcSamplingGroup(userId1);
                int samplingGroupId2 = SamplingGroupUtil.calcSamplingGroup(userId2);
                if (samplingGroupId1 != samplingGroupId2) {
                    return Integer.compare(samplingGroupId1, samplingGroupId2);
                } else if (userId1 != userId2) {
                    return Long.compare(userId1, userId2);
                } else {
                    return Long.compare(consumer1.getCurrentValue().getEventData().getRealTimestamp(),
                            consumer2.getCurrentValue().getEventData().getRealTimestamp());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Refuses to overwrite an existing target, so two writers covering the same sampling group
     * range fail the task.
     */
    private void renameWithSamplingGroup(FileSystem fileSystem, String origin, String target) throws IOException {
        if (fileSystem.exists(new Path(target))) {
            throw new IOException(target + " is  exist!, fail to rename with Sampling Group ");
        }
        fileSystem.rename(new Path(origin), new Path(target));
        logger.info("file rename from {} to {}.", origin, target);
    }


}
