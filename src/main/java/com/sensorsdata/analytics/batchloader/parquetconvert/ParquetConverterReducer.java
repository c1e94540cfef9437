/*
 * Writes Kryo-encoded event records, grouped by a day and bucket key, into Parquet files under
 * data/<day>/<bucket>/, and builds a row-group index for each file from the user ids written to
 * it. setup reads the job settings and creates one writer wrapper and a Kryo decoder. reduce
 * installs a writer factory for the key, decodes each value, writes it and records its user id.
 * When a Parquet writer closes, its callback turns the collected ids into that file's
 * RowGroupIndex. cleanup closes the writers and then writes the index files. In debug mode,
 * records go to text writers and no index is built.
 */
package com.sensorsdata.analytics.batchloader.parquetconvert;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.analytics.batchloader.writer.TextWriter;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetConverterReducer extends Reducer<ParquetConverterKey, BytesWritable, NullWritable, NullWritable> {

    protected static final Logger logger = LoggerFactory.getLogger(ParquetConverterReducer.class);
    // use multipleWriterWrapper if want to write multipleOutputs
    private MultipleWriterWrapper<EventData> eventWriter;
    /**
     * Holds the user ids added since the last writer close; the close callback turns it into that
     * file's index and then resets it, so the ids do not carry over to the next file.
     */
    private UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
    /**
     * Keyed by output file name and filled by the writer close callbacks; cleanup reads it only
     * after eventWriter.close() has run every callback.
     */
    private Map<String, RowGroupIndex> rowGroupIndexMap = new HashMap<>();
    protected int projectId;
    private long parquetFileMaxSize;
    /**
     * Set to false at the start of each reduce call and to true only when that call ends without
     * an exception. It stays false from setup when the task gets no keys, so cleanup then skips
     * closing.
     */
    private boolean reduceTaskDone;
    private boolean debugMode;
    private Kryo kryo;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        Configuration conf = context.getConfiguration();
        SensorsAnalyticsUtils.getPropertiesFromHadoopJobConf(conf);
        // set default timezone by config
        String defaultTimeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
        try {
            DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimeZoneId);
        } catch (Exception e) {
            logger.info("fail to set default timezone id.");
            System.exit(1);
        }

        // Defaults to -1 when the key is absent, and the value is passed unchanged to every write.
        this.parquetFileMaxSize = conf.getLong("parquet.file.max.size", -1);

        // The creator is null here; unless debug mode replaces this wrapper below, reduce installs
        // the Parquet creator before its first write.
        eventWriter = new MultipleWriterWrapper<EventData>(context, UUID.randomUUID().toString(), null);
        kryo = new Kryo();
        // Registration lets readObject in reduce decode EventData values.
        kryo.register(EventData.class);
        reduceTaskDone = false;

        // debug mode
        this.debugMode = conf.getBoolean("DEBUG_MODE", false);
        // In debug mode the wrapper created above is discarded and replaced by one that writes
        // text files named "event".
        if (debugMode) {
            eventWriter = new MultipleWriterWrapper<EventData>(context, "event", TextWriter::new);
        }
    }

    /**
     * Protected so a subclass can change the layout; for example, dayId 17000 and bucketId 3 give
     * "data/17000/3/".
     */
    protected String getOutputPath(int dayId, int bucketId) {
        return String.format("data/%d/%d/", dayId, bucketId);
    }

    /**
     * Empty here. reduce calls it before anything reads projectId, so an override can set
     * projectId from the key.
     */
    protected void refreshProjectId(ParquetConverterKey key) {
    }

    @Override
    protected void reduce(ParquetConverterKey key, Iterable<BytesWritable> values, Context context)
            throws IOException{
        reduceTaskDone = false;
        refreshProjectId(key);
        Integer bucketId = key.getBucketId();
        String outputPath = getOutputPath(key.getDayId(), bucketId);
        try {
            if(!debugMode) {
                // The creator is installed again for every key because it captures this key's
                // bucketId. projectId is read later, when each writer is created.
                eventWriter.setMultipleWriterCreator((outputFileName, multipleOutputsContext) -> {
                    WriterContext writerContext = new WriterContext();
                    MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
                    // A missing facade makes writer creation throw. The catch below rethrows it as
                    // an IOException, which leaves reduceTaskDone false.
                    if (null == metaFacade) {
                        throw new RuntimeException(String.format("bad metadata, no meta facade found for projectId=%d", projectId));
                    }
                    writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(bucketId));
                    writerContext.setMapReduceContext(multipleOutputsContext);
                    writerContext.setMetaFacade(metaFacade);
                    EventDataParquetWriter eventDataParquetWriter = new EventDataParquetWriter(new Path(outputFileName), writerContext);
                    // When the writer closes, the user ids collected so far become this file's
                    // RowGroupIndex under its file name, and the reset starts the next file with
                    // no ids.
                    eventDataParquetWriter.setOnClose(() -> {
                        RowGroupIndex rowGroupIndex = eventDataParquetWriter.createRowGroupIndex(userIdRangeIndex);
                        rowGroupIndexMap.put(outputFileName, rowGroupIndex);
                        userIdRangeIndex.reset();
                        return null;
                    });
                    return eventDataParquetWriter;
                });
            }
            Iterator<BytesWritable> it = values.iterator();
            while (it.hasNext()) {
                BytesWritable value = it.next();
                // A BytesWritable's backing array can be longer than getLength(); readObject stops
                // after one EventData, so trailing bytes are ignored.
                EventData eventData = kryo.readObject(new Input(value.getBytes()), EventData.class);
                eventWriter.write(outputPath, eventData, parquetFileMaxSize);
                if(!debugMode) {
                    userIdRangeIndex.addUserId(eventData.getUserId());
                }
            }
        } catch (Exception e) {
            logger.error("write event data failed for project: " + projectId, e);
            throw new IOException("write event data failed for project: " + projectId, e);
        }
        reduceTaskDone = true;
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        super.cleanup(context);
        // Skipped when no key was reduced or when the last reduce call failed.
        if (reduceTaskDone) {
            logger.info("start to close writer and create index files.");
            try {
                eventWriter.close();
                if(!debugMode) {
                    // Runs after close because the close callbacks are what fill rowGroupIndexMap.
                    IndexUtil.createIndexFiles(rowGroupIndexMap, context);
                }
            } catch (Exception e) {
                logger.error("cleanup failed.", e);
                throw new IOException("cleanup failed.", e);
            }
        }
    }
}
