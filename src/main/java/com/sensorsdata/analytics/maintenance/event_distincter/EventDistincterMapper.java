/*
 * Rewrites the event partitions listed in each input manifest into merged Parquet output. Each map
 * call parses one JSON PartitionManifest and opens a patched reader per source file. It merges the
 * readers through a priority queue ordered by sampling group, user id and timestamp. Skipped
 * records are dropped and remapped records are buffered under their new user id, then sorted and
 * written by a second writer. Other records are written at once or, when distinct mode is on,
 * gathered per user and passed through the pre-processing processor first. Each closed output file
 * is renamed with its sampling-group range, and its row-group index is saved after both writers
 * close.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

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
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDistincterMapper extends EventDistincterMapperBase<LongWritable, Text, Void, Text> {
    private static final Logger logger = LoggerFactory.getLogger(EventDistincterMapper.class);

    /**
     * Running total for the whole task, not reset between map calls; it is reported per partition
     * in map and as total_output_count in cleanup.
     */
    private long totalOutputCount = 0;

    /**
     * Holds the current user's events while distinct mode is on; flushEventDataList replaces it
     * with the processor's result and then empties it.
     */
    private List<EventData> eventDataList;
    /**
     * Remapped events wait here because their new user ids can fall out of the merge order; the
     * map loop flushes it once it reaches 1,000,000 entries.
     */
    private List<EventData> remappingEventDataList;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        // The base setup must run first because it fills conf, fileSystem, projectId and the
        // filters used below.
        super.setup(context);
        eventDataList = new ArrayList<>();
        remappingEventDataList = new ArrayList<>();
    }

    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
        // Each input value is one manifest naming a day, an event bucket, a directory and the
        // source files to merge.
        PartitionManifest manifest = Constants.DEFAULT_OBJECT_MAPPER.readValue(value.getBytes(), PartitionManifest.class);

        // The meta facade is initialised from the job configuration on every map call, before the
        // project lookup below.
        MetaFacadeManager.getInstance().initFromConf(conf);

        int eventBucketId = manifest.getEventBucketId();
        int dayId = manifest.getDayId();
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        if (null == metaFacade) {
            throw new IOException("fail to get meta facade for projectId=" + projectId);
        }

        // Each writer wrapper gets its own range index because onClose reads and resets it;
        // rowGroupIndexes is shared and keyed by final file path.
        UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
        // 合并映射的数据使用单独的索引，因为其需要重新排序
        UserIdRangeIndex remappingUserIdRangeIndex = new UserIdRangeIndex();
        Map<String,RowGroupIndex> rowGroupIndexes = new HashMap<>();

        // 本次任务的行为数据存储目录 = 扫描的分区名 + 任务名
        String taskId = UUID.randomUUID().toString();
        // The random task id separates this run's files; the remapping writer adds "-rm" so its
        // files never share names with the main writer's.
        MultipleWriterWrapper<EventData> eventDataMultipleWriterWrapper
                = createWriterWrapper(context, fileSystem,eventBucketId, metaFacade, userIdRangeIndex, rowGroupIndexes, taskId);

        MultipleWriterWrapper<EventData> remappingWriterWrapper
                = createWriterWrapper(context,fileSystem,eventBucketId, metaFacade, remappingUserIdRangeIndex, rowGroupIndexes, taskId+"-rm");

        // The queue orders readers by their current record, so a reader may only be added after
        // nextKeyValue has returned true.
        PriorityQueue<RecordReader<Void, RemappingEventData>> orderedRecordReader = createReaderQueue(manifest);

        for (String file : manifest.getSourceFiles()) {
            EventDataParquetInputFormat parquetInputFormat = new EventDataParquetInputFormat();
            // Source file names are relative to the manifest location.
            Path path = new Path(Paths.get(manifest.getLocation(), file).toString());

            FileStatus fileStatus = fileSystem.getFileStatus(path);
            // The whole file is read as a single split with no host hints.
            FileSplit split = new FileSplit(path, 0, fileStatus.getLen(), null);
            // Applies the job-wide remapping patch, which is null when DATA_PATCH_REMAPPING_FILE
            // is not set.
            ParquetWithPatchRecordReader<RemappingEventData> hourlyEventRecordReader
                    = new ParquetWithPatchRecordReader<>(parquetInputFormat.createRecordReader(split, context), rowGroupDataPatch);

            Path oldPatchFile = new Path(manifest.getLocation(), String.format(".patch.%s", file));
            if (fileSystem.exists(oldPatchFile)) {
                logger.info("old patch file exist: {}", oldPatchFile);
                RowGroupDataPatch remappingPatch = DataPatchFileUtil.readFromFile(oldPatchFile, context.getConfiguration());
                hourlyEventRecordReader.addRowGroupDataPatch(remappingPatch);
            }

            hourlyEventRecordReader.initialize(split, context);
            logger.info("init record recorder. [path={}]", file);
            // Files that yield no first record never enter the queue.
            if (hourlyEventRecordReader.nextKeyValue()) {
                orderedRecordReader.add(hourlyEventRecordReader);
            }
        }

        // For example, day 17000 and bucket 3 give "17000/3/"; writes then append "/data/merged/"
        // to it.
        String outputPath = dayId + "/" + eventBucketId + "/";
        // Starts as null so the first user always looks like a new user; that first flush sees an
        // empty list and writes nothing.
        Long lastUserId = null;
        // Each pass takes the smallest current record, handles it, advances that reader and puts
        // it back. If every file is already sorted in the same order, the output stream is
        // globally sorted.
        while (!orderedRecordReader.isEmpty()) {
            totalInputCount++;
            RecordReader<Void, RemappingEventData> recordReader = orderedRecordReader.poll();
            RemappingEventData remappingEventData = recordReader.getCurrentValue();


            EventData eventData = remappingEventData.getEventData();
            // Skipped records are counted but never written.
            if (remappingEventData.isSkipped()) {
                skippedCount++;
            } else if (remappingEventData.isRemapped()) {
                // 重映射, 由于重映射后的userId有可能破坏原有顺序
                eventData.setUserId(remappingEventData.getRemappingInfo().getRemapping_user_id());

                // 临时存在列表中，稍后重新排序
                remappingEventDataList.add(eventData);
                remappedCount++;
            } else if(isDistinct){
                // 如果需要去重，先把用户的所有行为收集到一起，而后按时间排序，再进行去重处理
                Long userId = eventData.getUserId();
                // Because the stream is ordered by sampling group and then user id, one user's
                // events arrive together, so a new id means the previous user is complete.
                if (!userId.equals(lastUserId)) {
                    lastUserId = userId;
                    // 一个用户id的行为事件已经收集完，刷到输出文件
                    flushEventDataList(context,eventDataMultipleWriterWrapper,outputPath,userIdRangeIndex);
                }
                // The new user's first event is added only after the flush, so it starts the next
                // batch.
                addToEventList(eventData);
            }else{
                // Without distinct mode, events are written straight away in merge order.
                writeEvent(context,eventDataMultipleWriterWrapper,outputPath,userIdRangeIndex,eventData);
            }

            // 控制临时内存列表占用的内存
            if (remappingEventDataList.size()>=1_000_000){
                // Each flush sorts only its own batch and closes the remapping writer, so every
                // batch ends up in separate, separately indexed files.
                flushRemappingEventDataList(context,remappingWriterWrapper,outputPath,remappingUserIdRangeIndex);
            }

            // An advanced reader goes back into the queue under its new current record; an
            // exhausted reader is closed.
            if (recordReader.nextKeyValue()) {
                orderedRecordReader.add(recordReader);
            } else {
                recordReader.close();
            }

            if (totalInputCount % 100000 == 0) {
                // Reporting progress every 100000 records keeps Hadoop from timing out a
                // long-running map call.
                context.progress();
            }
        }

        // 将最后一个用户的所有行为刷到输出文件
        flushEventDataList(context,eventDataMultipleWriterWrapper,outputPath,userIdRangeIndex);
        // Writes remapped events still buffered after the last 1,000,000-record flush.
        flushRemappingEventDataList(context,remappingWriterWrapper,outputPath,remappingUserIdRangeIndex);

        // flush
        eventDataMultipleWriterWrapper.close();
        // Both closes must come before createIndexFiles, because closing runs each writer's
        // onClose hook, which puts its index into rowGroupIndexes.
        remappingWriterWrapper.close();

        // save index
        IndexUtil.createIndexFiles(rowGroupIndexes, context);

        // Counter names carry the partition, for example "[day:17000,bucket:3]_input_count"; their
        // values are the task's running totals at this point.
        String counterPrefix = String.format("[day:%d,bucket:%d]", dayId, eventBucketId);
        Counter indexOutputCounter = context.getCounter("EVENT_DISTINCTER", counterPrefix + "_input_count");
        indexOutputCounter.setValue(totalInputCount);

        Counter totalOutputMatchedCounter = context.getCounter("EVENT_DISTINCTER", counterPrefix + "_output_count");
        totalOutputMatchedCounter.setValue(totalOutputCount);
    }

    /**
     * The lambda is the factory the wrapper calls for each new output file. Every writer uses the
     * bucket's event schema. On close, it builds a row-group index from the shared range index and
     * renames the file to include the sampling-group min and max. It then stores the index under
     * the new path and resets the range index for the next file.
     */
    private MultipleWriterWrapper<EventData> createWriterWrapper(Context context, FileSystem fileSystem, int eventBucketId, MetaFacade metaFacade, UserIdRangeIndex userIdRangeIndex, Map<String, RowGroupIndex> rowGroupIndexes,String postfixName) {
        return new MultipleWriterWrapper<>(
                context,postfixName,
                (outputPath, taskAttemptContext) -> {
                    // create writer context
                    WriterContext writerContext = new WriterContext();
                    writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(eventBucketId));
                    writerContext.setMapReduceContext(taskAttemptContext);
                    writerContext.setMetaFacade(metaFacade);

                    EventDataParquetWriter writer = new EventDataParquetWriter(new Path(outputPath), writerContext);

                    writer.setOnClose(() -> {
                        RowGroupIndex index = writer.createRowGroupIndex(userIdRangeIndex);
                        String outputPathWithSamplingGroup = SamplingGroupUtil.getFileNameWithSGRange(outputPath, userIdRangeIndex.getSamplingGroupRange().getMin(), userIdRangeIndex.getSamplingGroupRange().getMax());
                        // Throws if a file with the range-based name already exists.
                        renameFile(fileSystem, outputPath, outputPathWithSamplingGroup);
                        rowGroupIndexes.put(outputPathWithSamplingGroup, index);
                        userIdRangeIndex.reset();
                        return null;
                    });
                    return writer;
                }
        );
    }

    private void addToEventList (EventData eventData){
        eventDataList.add(eventData);
    }

    /**
     * The processor may drop or add events. The counters record the difference, so 10 events in
     * and 7 out adds 3 to distinct_event_count. The surviving events are sorted by compareEvents,
     * which for one user means by timestamp, and then written.
     */
    private void flushEventDataList(Context context,MultipleWriterWrapper<EventData> writer,String outputPath,UserIdRangeIndex userIdRangeIndex) throws IOException, InterruptedException {

        long originalCount = eventDataList.size();
        eventDataList = preProcessingProcessor.processEventDataList(eventDataList);
        long finalCount = eventDataList.size();

        if (finalCount < originalCount){
            context.getCounter("EVENT_DISTINCTER", "distinct_event_count").increment(originalCount-finalCount);
        }else if(finalCount>originalCount){
            context.getCounter("EVENT_DISTINCTER","increase_event_count").increment(finalCount-originalCount);
        }

        // When the processor leaves nothing, nothing is written.
        if (eventDataList.isEmpty()){
            return;
        }

        //将用户所有行为按时间排序
        eventDataList.sort(this::compareEvents);

        for (EventData eventData : eventDataList) {
            writeEvent(context,writer,outputPath,userIdRangeIndex,eventData);
        }

        eventDataList.clear();
    }

    /**
     * Sorts one batch of remapped events, drops deleted ones, writes the rest, and closes the
     * writer. Closing makes this batch's files get indexed and renamed before the next batch opens
     * new files.
     */
    private void flushRemappingEventDataList(Context context,MultipleWriterWrapper<EventData> writer,String outputPath,UserIdRangeIndex userIdRangeIndex) throws IOException, InterruptedException {
        if (remappingEventDataList.isEmpty()) {
            return;
        }

        remappingEventDataList.sort(this::compareEvents);

        for (EventData eventData : remappingEventDataList) {
            if(isDelete(context, eventData)) {
                continue;
            }

            totalOutputCount++;
            writer.write(outputPath+"/data/merged/", eventData, parquetFileMaxSize);
            // 更新范围索引
            userIdRangeIndex.addUserId(eventData.getUserId());
        }
        writer.close();
        remappingEventDataList.clear();
    }

    /**
     * Deleted events are dropped; the others are counted, written under the merged directory with
     * the size limit, and their user id extends the range index that onClose reads.
     */
    private void writeEvent(Context context,MultipleWriterWrapper<EventData> writer,String outputPath,UserIdRangeIndex userIdRangeIndex,EventData eventData) throws IOException, InterruptedException {
        if (isDelete(context, eventData)){
            return;
        }

        totalOutputCount++;
        writer.write(outputPath+"/data/merged/",eventData,parquetFileMaxSize);
        // 更新范围索引
        userIdRangeIndex.addUserId(eventData.getUserId());
    }

    /**
     * Capacity is the number of source files. The comparator wraps checked exceptions from
     * getCurrentValue in RuntimeException, because Comparator cannot throw them.
     */
    private PriorityQueue<RecordReader<Void, RemappingEventData>> createReaderQueue(PartitionManifest manifest) {
        return new PriorityQueue<>(
                manifest.getSourceFiles().size(),
                (o1, o2) -> {
                    try {
                        return compareEvents(o1.getCurrentValue().getEventData(), o2.getCurrentValue().getEventData());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        );
    }

    /**
     * Orders by sampling group, then user id, then real timestamp. For example, two events in the
     * same group for users 5 and 9 put user 5 first. Equal timestamps for one user compare as 0,
     * and List.sort keeps such events in their arrival order.
     */
    private int compareEvents(EventData left, EventData right) {
        long leftUserId = left.getUserId();
        long rightUserId = right.getUserId();
        int leftSGId = SamplingGroupUtil.calcSamplingGroup(leftUserId);
        int rightSGId = SamplingGroupUtil.calcSamplingGroup(rightUserId);

        // sampling group作为排序的第一维
        if (leftSGId != rightSGId) {
            return Integer.compare(leftSGId, rightSGId);
        } else if (leftUserId != rightUserId) {
            return Long.compare(leftUserId, rightUserId);
        } else {
            // 同一个用户，按时间戳做全局排序
            return Long.compare(left.getRealTimestamp(), right.getRealTimestamp());
        }
    }

    /**
     * Refuses to overwrite an existing target and logs the move.
     */
    private void renameFile(FileSystem fs, String src, String dst) throws IOException {
        if(fs.exists(new Path(dst))){
            throw new IOException(dst + " is  exist!, fail to rename with Sampling Group ");
        }
        fs.rename(new Path(src), new Path(dst));
        logger.info("file rename from {} to {}.", src, dst);
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        // Sets the task-wide output total, then lets the base class add its own counters.
        Counter outputCounter = context.getCounter("EVENT_DISTINCTER", "total_output_count");
        outputCounter.setValue(totalOutputCount);
        super.cleanup(context);
    }
}
