/*
 * Converts Kryo-serialized EventData records into Parquet files under day/bucket paths, keeping
 * one writer wrapper and one user-id range index per bucket. setup must run first: it loads the
 * project id, logs in to Kerberos, sets the time zone, reads the max file size and initializes
 * metadata. reduce decodes each record, checks that keys never decrease, widens the bucket's
 * sampling-group range, writes the event and adds its user id to the bucket index. When a writer
 * closes, its file is renamed with the range suffix and a row-group index is queued. Queued
 * indexes are flushed whenever the day changes and again in cleanup.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.SamplingGroupRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Reducer;

@Slf4j
public class KuduToParquetReducer
    extends Reducer<KuduToParquetKey, BytesWritable, NullWritable, NullWritable> {

  /**
   * Keyed by bucket id and filled lazily. Entries are never removed, so a wrapper closed at a day
   * boundary is the same object that receives the next day's events.
   */
  private Map<Integer, MultipleWriterWrapper<EventData>> writerWrappers;
  /**
   * Per-bucket user ids for the file currently open. The close callback builds the row-group index
   * from it and only then resets it.
   */
  private Map<Integer, UserIdRangeIndex> userIdRangeIndexes;
  /**
   * Keyed by the renamed file path. Close callbacks fill it and closeWritersAndCreateIndexes
   * drains it.
   */
  private Map<String, RowGroupIndex> rowGroupIndexes = new HashMap<>();
  protected int projectId; // 当前处理的 projectid
  /**
   * Stays -1 when parquet.file.max.size is unset. The value is passed unchanged to every write.
   */
  private long maxFileSize;
  private Kryo kryo;

  /**
   * Scratch key rebuilt from each decoded event and compared with lastKey.
   */
  private KuduToParquetKey currentKey = new KuduToParquetKey();
  /**
   * Null until the first record of the task. It drives both the ordering check and day-change
   * detection.
   */
  private KuduToParquetKey lastKey;

  /**
   * Per bucket, the lowest and highest sampling group written to the open file. The close callback
   * removes the entry so the next file starts with a fresh range.
   */
  private Map<Integer, SamplingGroupRange> samplingGroupRanges = new HashMap<>();

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    super.setup(context);

    Configuration conf = context.getConfiguration();

    SensorsAnalyticsUtils.getPropertiesFromHadoopJobConf(conf);
    // 从 conf 中获取 projectid
    projectId = conf.getInt("CURRENT_PROJECT_ID", -1);
    // The -1 default marks a missing setting, and setup fails instead of writing under an unknown
    // project.
    if (projectId == -1) {
      log.error("failed to get project id.");
      throw new IOException("failed to get project id.");
    }

    // kerberos 认证失败时强制退出
    try {
      // A failed login ends the JVM with status 1 instead of throwing to the framework.
      KerberosUtils.autoLogin();
    } catch (Exception e) {
      log.warn("failed to login kerberos, ", e);
      // 退出mr
      System.exit(1);
    }

    try {
      String defaultTimeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
      DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimeZoneId);
    } catch (Exception e) {
      log.info("fail to set default timezone id.");
      System.exit(1);
    }

    maxFileSize =
        conf.getLong("parquet.file.max.size", -1);
    // Must be done before any writer exists, because the writer creator looks up the MetaFacade by
    // projectId.
    MetaFacadeManager.getInstance().initFromConf(conf);

    writerWrappers = new HashMap<>();
    userIdRangeIndexes = new HashMap<>();

    kryo = new Kryo();
    // Registration lets readObject in reduce decode each value as EventData.
    kryo.register(EventData.class);

    log.info("finish to setup");
  }

  /**
   * Returns the bucket's wrapper and index, creating both on the bucket's first event. The creator
   * lambda captures bucketId and fileSystem and throws a RuntimeException if the project has no
   * MetaFacade.
   */
  private ImmutablePair<MultipleWriterWrapper<EventData>, UserIdRangeIndex> getWriterAndIndex(
      Context context, EventData event) throws IOException {
    int bucketId = event.getBucketId();
    UserIdRangeIndex index;

    index = userIdRangeIndexes.get(bucketId);
    if (index == null) {
      index = new UserIdRangeIndex();
      userIdRangeIndexes.put(bucketId, index);
    }

    // 获取文件系统
    FileSystem fileSystem = FileSystem.get(context.getConfiguration());
    MultipleWriterWrapper<EventData> writerWrapper = writerWrappers.get(bucketId);
    if (writerWrapper == null) {
      writerWrapper =
          new MultipleWriterWrapper<>(context, UUID.randomUUID().toString(), null);
      writerWrapper.setMultipleWriterCreator((outputPath, ctx) -> {
        WriterContext writerContext = new WriterContext();
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        if (null != metaFacade) {
          writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(bucketId));
          writerContext.setMapReduceContext(ctx);
          writerContext.setMetaFacade(metaFacade);
        } else {
          throw new RuntimeException(
              String.format("bad metadata, no meta facade found for projectId=%d", projectId));
        }

        EventDataParquetWriter writer = new EventDataParquetWriter(new Path(outputPath), writerContext);
        // The order matters. The index is built before reset, the rename happens before the
        // renamed path is registered, and the range is removed last because both the rename and
        // buildSamplingGroupPath read it.
        writer.setOnClose(() -> {
          RowGroupIndex rowGroupIndex = writer.createRowGroupIndex(userIdRangeIndexes.get(bucketId));
          renameWithSamplingGroup(fileSystem, outputPath, bucketId);
          // add to rowGroupIndexes
          rowGroupIndexes.put(buildSamplingGroupPath(outputPath, bucketId), rowGroupIndex);
          userIdRangeIndexes.get(bucketId).reset();
          samplingGroupRanges.remove(bucketId);
          return null;
        });

        return writer;
      });

      writerWrappers.put(bucketId, writerWrapper);
    }
    return ImmutablePair.of(writerWrapper, index);
  }

  /**
   * For example, day 18000 and bucket 3 give "data/18000/3/".
   */
  private String buildPartitionPath(int dayId, int bucketId) {
    return String.format("data/%d/%d/", dayId, bucketId);
  }

  /**
   * For path "p" with range 5..9 this returns "p-SG-5-9". A range entry must exist for the bucket.
   */
  private String buildSamplingGroupPath(String path, int bucketId) {
    return path + "-SG-" + samplingGroupRanges.get(bucketId).getMin() + "-" + samplingGroupRanges
        .get(bucketId).getMax();
  }

  private void renameWithSamplingGroup(FileSystem fileSystem, String path, int bucketId)
      throws IOException {
    // Refuses to overwrite an existing target, so two files that close with the same path and
    // range fail the task.
    if (fileSystem.exists(new Path(buildSamplingGroupPath(path, bucketId)))) {
      throw new IOException(buildSamplingGroupPath(path, bucketId)
          + " is  exist!, fail to rename with Sampling Group ");
    }
    fileSystem.rename(new Path(path), new Path(buildSamplingGroupPath(path, bucketId)));
    log.info("file rename from " + path + " to " + buildSamplingGroupPath(path, bucketId));
  }

  @Override
  protected void reduce(KuduToParquetKey key, Iterable<BytesWritable> values, Context context)
      throws IOException, InterruptedException {

    // A day change between key groups closes every writer and flushes the queued indexes before
    // the new day's first write, so neither files nor index batches span two days.
    if (lastKey != null && lastKey.getDayId() != key.getDayId()) {
      closeWritersAndCreateIndexes(context);
    }

    EventData event;
    try {
      for (BytesWritable value : values) {
        event = kryo.readObject(new Input(value.getBytes()), EventData.class);
        currentKey.setDayId(event.getDayId());
        currentKey.setSampleGroup(SamplingGroupUtil.calcSamplingGroup(event.getUserId()));
        currentKey.setUserId(event.getUserId());
        currentKey.setEventTime(event.getRealTimestamp());
        if (lastKey != null) {
          // A positive comparison means the key went backwards. Equal keys pass.
          if (lastKey.compareTo(currentKey) > 0) {
            log.error("event data is not ordered by key, last key: {}, current key: {}",
                lastKey,
                currentKey);
            throw new IOException("event data is not ordered by key");
          }
        } else {
          lastKey = new KuduToParquetKey();
        }
        // A copy, not an alias, so rebuilding currentKey for the next value cannot change lastKey.
        lastKey.deepCopy(currentKey);
        // The range is widened before the write so it already exists if a close callback runs.
        samplingGroupRanges.putIfAbsent(event.getBucketId(), new SamplingGroupRange());
        samplingGroupRanges.get(event.getBucketId())
            .addSamplingGroup(currentKey.getSampleGroup());

        ImmutablePair<MultipleWriterWrapper<EventData>, UserIdRangeIndex> pair = getWriterAndIndex(context,
            event);
        pair.getLeft()
            .write(buildPartitionPath(event.getDayId(), event.getBucketId()), event, maxFileSize);

        pair.getRight().addUserId(event.getUserId());

        context.getCounter("SENSORS_ANALYTICS", "REDUCE_OUTPUT_RECORDS").increment(1);
      }
    } catch (Exception e) {
      log.error("write event data failed.", e);
      throw new IOException("write event data failed.", e);
    }
  }

  /**
   * Closing every wrapper runs the close callbacks that fill rowGroupIndexes, so index files can
   * only be created after the loop. Clearing the map keeps the next day's batch from rewriting
   * these entries.
   */
  private void closeWritersAndCreateIndexes(Context context) throws IOException {
    for (MultipleWriterWrapper<EventData> wrapper : writerWrappers.values()) {
      wrapper.close();
    }
    IndexUtil.createIndexFiles(rowGroupIndexes, context);
    rowGroupIndexes.clear();
  }

  /**
   * Flushes the last day, which no later day change would close.
   */
  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {
    super.cleanup(context);

    log.info("start to close writer and create index files.");
    try {
      closeWritersAndCreateIndexes(context);
    } catch (Exception e) {
      log.error("cleanup failed.", e);
      throw new IOException("cleanup failed.", e);
    }
  }

}
