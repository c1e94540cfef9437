/*
 * Hadoop reducer that turns grouped Kryo-serialized events back into EventData and writes them as
 * Parquet files under "<day>/<bucket>/data/merged". Setup reads the job configuration, logs in
 * with Kerberos, sets the time zone and resolves the project's MetaFacade. It then builds a
 * MultipleWriterWrapper whose factory creates one EventDataParquetWriter per output file. The
 * userIdRangeIndex is shared and fed in reduce. When each writer closes, its close hook turns that
 * index into a RowGroupIndex, renames the file to carry its sampling-group range, and resets the
 * index. Cleanup closes the writers first so every hook has run before the collected indexes are
 * written.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDistincterBigScaleReducer extends Reducer<EventDistincterKey, BytesWritable, Void, Text> {
    private final static Logger logger = LoggerFactory.getLogger(EventDistincterBigScaleReducer.class);

    private MultipleWriterWrapper<EventData> eventWriter;
    /**
     * Accumulates the user ids written into the file currently open; each writer's close hook
     * reads it and then resets it for the next file.
     */
    private UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
    /**
     * Maps each renamed output file path to its row-group index; filled only by the close hooks
     * and consumed in cleanup.
     */
    private Map<String, RowGroupIndex> rowGroupIndexMap = new HashMap<>();
    private Boolean isDistinct = null;
    private Long writeCount = 0L;
    private Kryo kryo;
    private String outputBasePath;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        Configuration configuration = context.getConfiguration();
        // The analytics properties arrive as a JSON string under "sa.properties" and must be
        // installed before anything that reads them runs.
        Properties properties = Constants.DEFAULT_OBJECT_MAPPER.readValue(context.getConfiguration().get("sa.properties"), Properties.class);
        SensorsAnalyticsUtils.setProperties(properties);

        String defaultTimeZoneId = configuration.get("DEFAULT_TIME_ZONE_ID");

        FileSystem fileSystem = FileSystem.get(configuration);

        try {
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            throw new IOException("fail to login kerberos.", e);
        }

        try {
            DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimeZoneId);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            // A time zone failure stops the whole task process instead of throwing, unlike the
            // other setup failures, which raise IOException.
            System.exit(1);
        }
        MetaFacadeManager.getInstance().initFromConf(configuration);
        // DAY_ID, EVENT_BUCKET_ID and CURRENT_PROJECT_ID are required; -1 is the "not set"
        // default, and any of them missing fails the task.
        int dayId = configuration.getInt("DAY_ID", -1);
        if (dayId == -1) {
            throw new IOException("fail to get day id");
        }

        int eventBucketId = configuration.getInt("EVENT_BUCKET_ID", -1);
        int projectId = configuration.getInt("CURRENT_PROJECT_ID", -1);
        if (eventBucketId == -1) {
            throw new IOException("fail to get event bucket id");
        }
        outputBasePath = dayId + "/" + eventBucketId + "/";

        if (projectId == -1) {
            throw new IOException("fail to get event project id");
        }

        // Defaults to true, so the job deduplicates unless "isEventDistinct" is explicitly false.
        isDistinct = configuration.getBoolean("isEventDistinct", true);

        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        if (null == metaFacade) {
            throw new IOException("fail to get meta facade for projectId=" + projectId);
        }

        // The random UUID is passed to the wrapper along with the context, and the lambda is the
        // per-file writer factory. Every writer shares the same schema for this bucket and the
        // same MetaFacade.
        eventWriter = new MultipleWriterWrapper<>(
                context,
                UUID.randomUUID().toString(),
                (outputFile, mrContext) -> {
                    WriterContext writerContext = new WriterContext();
                    writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(eventBucketId));
                    writerContext.setMapReduceContext(mrContext);
                    writerContext.setMetaFacade(metaFacade);
                    EventDataParquetWriter eventDataParquetWriter = new EventDataParquetWriter(
                            new Path(outputFile),
                            writerContext);
                    // The close hook's order matters: the index must be built from
                    // userIdRangeIndex before the reset, and the map is keyed by the renamed path,
                    // so the index refers to the file's final name.
                    eventDataParquetWriter.setOnClose(() -> {
                        RowGroupIndex rowGroupIndex = eventDataParquetWriter.createRowGroupIndex(userIdRangeIndex);
                        String renameFilePath = SamplingGroupUtil.getFileNameWithSGRange(outputFile,
                                userIdRangeIndex.getSamplingGroupRange().getMin(),
                                userIdRangeIndex.getSamplingGroupRange().getMax());
                        renameFile(fileSystem, outputFile, renameFilePath);
                        rowGroupIndexMap.put(renameFilePath, rowGroupIndex);
                        userIdRangeIndex.reset();
                        return null;
                    });
                    return eventDataParquetWriter;
                });
        kryo = new Kryo();
        kryo.register(EventData.class);
    }

    @Override
    protected void reduce(EventDistincterKey key, Iterable<BytesWritable> values, Context context) throws IOException, InterruptedException {
        logger.info("start - writeCount= {}", writeCount);
        logger.info("key = {}, values={}", key, values);
        for (BytesWritable value : values) {
            writeCount += 1;
            // Each value holds exactly one EventData written by the mapper's Kryo instance with
            // the same registration.
            Input input = new Input(value.getBytes());
            EventData data = kryo.readObject(input, EventData.class);
            eventWriter.write(outputBasePath + "/data/merged/", data);
            // Recorded after the write so the file's user-id range covers this event when its
            // writer closes.
            userIdRangeIndex.addUserId(data.getUserId());
            if (isDistinct) {
                break;
            }
        }
        logger.info("end = writeCount = {}", writeCount);

    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        // writeCount is the number of events actually written, which in distinct mode equals the
        // number of groups.
        context.getCounter("EVENT_DISTINCTER", "total_output_count").increment(writeCount);
        super.cleanup(context);
        // Closing fires each open writer's close hook, which renames files and fills
        // rowGroupIndexMap; index files can only be created after this.
        eventWriter.close();
        if (writeCount > 0) {
            IndexUtil.createIndexFiles(rowGroupIndexMap, context);
        }
    }

    /**
     * Refuses to overwrite: an existing file with the target name raises IOException instead of
     * being replaced.
     */
    private void renameFile(FileSystem fileSystem, String sourcePath, String targetPath) throws IOException {
        if (fileSystem.exists(new Path(targetPath))) {
            throw new IOException(targetPath + " is  exist!, fail to rename with Sampling Group ");
        }
        fileSystem.rename(new Path(sourcePath), new Path(targetPath));
        logger.info("file rename from {} to {}.", sourcePath, targetPath);
    }

}
