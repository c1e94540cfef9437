package com.sensorsdata.analytics.maintenance.event_distincter;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.data.RemappingEventData;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.utils.RemappingEventDataConverter;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.HashUtil;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDistincterBigScaleMapper extends EventDistincterMapperBase<Object, EventData, EventDistincterKey, BytesWritable> {
    private static final Logger logger = LoggerFactory.getLogger(EventDistincterMapper.class);

    private Kryo kryo;
    private Output kryoOutput;
    private ByteArrayOutputStream byteArrayOutputStream;
    private RemappingEventDataConverter remappingEventDataConverter;


    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        // The patch file is looked up in the same directory as the split's file, named ".patch."
        // plus that file's name; without it, only the base class's rowGroupDataPatch is applied.
        Path path = ((FileSplit) context.getInputSplit()).getPath();
        remappingEventDataConverter = new RemappingEventDataConverter(rowGroupDataPatch);
        Path patchFilePath = new Path(path.getParent(), String.format(".patch.%s", path.getName()));
        if (fileSystem.exists(patchFilePath)) {
            logger.info("old patch file exist: {}", patchFilePath);
            RowGroupDataPatch rowGroupDataPatch = DataPatchFileUtil.readFromFile(patchFilePath, context.getConfiguration());
            logger.info("patch={}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(rowGroupDataPatch));
            remappingEventDataConverter.addRowGroupDataPatch(rowGroupDataPatch);
        }

        kryo = new Kryo();
        kryo.register(EventData.class);
        // The 512-byte buffer is only an initial size; ByteArrayOutputStream grows as needed, and
        // kryoOutput writes into it.
        byteArrayOutputStream = new ByteArrayOutputStream(512);
        kryoOutput = new Output(byteArrayOutputStream);
    }

    @Override
    protected void map(Object key, EventData data, Context context) throws IOException, InterruptedException {

        // Counted before any filtering, so totalInputCount - 1 below is the zero-based row
        // position of this event within the split.
        totalInputCount += 1;

        if (isDelete(context, data)) {
            return;
        }

        // The converter uses that row position to decide skip or remap, for example the 5th input
        // row is passed as 4.
        RemappingEventData remappingEventData = remappingEventDataConverter.genRemappingEventData(data, totalInputCount - 1);
        if (remappingEventData.isSkipped()) {
            skippedCount += 1;
            return;
        }

        if (remappingEventData.isRemapped()) {
            remappedCount += 1;
            data.setUserId(remappingEventData.getRemappingInfo().getRemapping_user_id());
        }

        // The copy loses $kafka_offset and its offset, so two events that differ only in where
        // they were read produce the same JSON and therefore the same hash; the serialized value
        // below is the unmodified data.
        EventData remappedEventData = kryo.copy(data);
        remappedEventData.getProperties().remove("$kafka_offset");
        remappedEventData.setOffset(-1L);

        kryo.writeObject(kryoOutput, data);

        // Flushing moves Kryo's internal buffer into byteArrayOutputStream; without it,
        // toByteArray would return incomplete bytes.
        kryoOutput.flush();

        byte[] bytes = byteArrayOutputStream.toByteArray();
        BytesWritable bytesWritable = new BytesWritable(bytes);

        // With distinct mode off the hash stays 0, so events of one user at one event time share a
        // key prefix and land in one reduce group, where the reducer writes them all.
        long hashCode = 0;
        if (isDistinct) {
            hashCode = HashUtil.userIdHash(remappedEventData.toJsonString());
        }

        // Prefers the $kafka_offset property over the event's own offset. The key uses it only as
        // the final, descending sort field.
        Long offset;
        if (data.getProperties().containsKey("$kafka_offset")) {
            offset = Long.valueOf(data.getProperties().get("$kafka_offset").toString());
        } else {
            offset = data.getOffset();
        }

        EventDistincterKey eventDistincterKey = new EventDistincterKey(
                data.getUserId(),
                //realTimestamp = event_time
                data.getRealTimestamp(),
                hashCode,
                offset,
                calcPartition(data, hashCode));

        context.write(eventDistincterKey, bytesWritable);
        // toByteArray already returned a copy, so resetting here only clears the buffer for the
        // next event; without the reset each record would carry all earlier ones.
        byteArrayOutputStream.reset();

    }

    /**
     * Chooses the reducer for an event. If there are at least as many sampling groups as reducers,
     * each reducer gets a contiguous run of groups (with a hypothetical 64 groups and 4 reducers,
     * 16 per reducer, group 37 goes to 37 / 16 = 2). Otherwise it falls back to the hash modulo
     * the reducer count.
     */
    private int calcPartition(EventData eventData, long hashCode) {
        int samplingGroupNum = BatchLoaderConstants.SAMPLING_GROUP_COUNT / reducerTaskNum;
        if (samplingGroupNum > 0) {
            int samplingGroup = SamplingGroupUtil.calcSamplingGroup(eventData.getUserId());
            return samplingGroup / samplingGroupNum;
        } else {
            // Adding reducerTaskNum and taking the modulo again keeps the result non-negative for
            // negative hashes: hash -7 with 3 reducers gives -7 % 3 = -1, then (-1 + 3) % 3 = 2.
            return (((int) (hashCode % reducerTaskNum)) + reducerTaskNum) % reducerTaskNum;
        }
    }

}
