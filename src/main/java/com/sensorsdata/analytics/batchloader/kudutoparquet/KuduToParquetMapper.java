/*
 * Turns each Kudu row into an event, builds a sort key from its day, sampling group, user ID and
 * event time, and emits that key with the event serialized by Kryo. setup reads what the driver
 * put in the job configuration (project ID, time zone, minimum day, split indices and the
 * fault-tolerant flag), and it must succeed before map runs. getPartitionId repeats the driver's
 * index formula, so each key lands on the reducer that owns its (day, group) range.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.reader.KuduTableConverter;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.kudu.client.RowResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Splitter;

public class KuduToParquetMapper extends Mapper<NullWritable, RowResult, KuduToParquetKey, BytesWritable> {
  private static final Logger LOG = LoggerFactory.getLogger(KuduToParquetMapper.class);

  protected int projectId;
  private Kryo kryo;
  private Output output;
  private ByteArrayOutputStream outputBuffer;

  protected MetaFacade metaFacade;
  private KuduTableConverter tableConverter;

  /**
   * Both come from the driver's statistics; they must match the driver's values so that partition
   * IDs line up with its boundaries.
   */
  Integer minDayId;
  List<Integer> splitIndexList;
  /**
   * Used only in fault-tolerant mode, where it holds a copy of the previous row's key for the
   * order check.
   */
  private KuduToParquetKey lastKey;
  private boolean useFaultTolerantScan;

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    LOG.debug("begin setup");

    Configuration conf = context.getConfiguration();
    SensorsAnalyticsUtils.getPropertiesFromHadoopJobConf(conf);

    try {
      KerberosUtils.autoLogin();
    } catch (Exception e) {
      LOG.warn("failed to login kerberos, ", e);
      // A failed login ends the task JVM instead of throwing, which fails this task attempt.
      System.exit(1);
    }

    projectId = conf.getInt("CURRENT_PROJECT_ID", -1);
    if (projectId == -1) {
      LOG.error("failed to get project id.");
      throw new IOException("failed to get project id.");
    }

    String timeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
    try {
      DateTimeUtil.setDefaultTimeZoneInMapReduce(timeZoneId);
    } catch (Exception e) {
      LOG.error("fail to set default timezone id.");
      System.exit(1);
    }

    minDayId = conf.getInt("statistics.info.min.day", -1);
    String splitIndexListString = conf.get("statistics.info.split.index.list");
    splitIndexList = new ArrayList<>();
    // The key is absent when the driver did not set it; the list then stays empty and every key
    // maps to partition 0.
    if (splitIndexListString != null) {
      Splitter.on(",").split(splitIndexListString).forEach(s -> splitIndexList.add(Integer.parseInt(s)));
    }

    useFaultTolerantScan = conf.getBoolean("kudu.mapreduce.input.fault.tolerant.scan", false);

    kryo = new Kryo();
    kryo.register(EventData.class);

    // One buffer is reused for every record: Output writes into it, the bytes are copied out, and
    // the buffer is then reset.
    outputBuffer = new ByteArrayOutputStream(1024);
    output = new Output(outputBuffer);

    MetaFacadeManager.getInstance().initFromConf(conf);
    metaFacade = MetaFacadeManager.getInstance().get(projectId);
    if (null == metaFacade) {
      LOG.error("Meta facade not exist by project {}", projectId);
      throw new IOException("Meta facade not exist by project: " + projectId);
    }

    this.tableConverter = new KuduTableConverter(metaFacade, projectId);
  }

  /**
   * Returns the position of the first boundary above the index, or the boundary count if there is
   * none; with boundaries [100, 200], index 99 gives 0, index 100 gives 1 and index 250 gives 2.
   */
  Integer getPartitionId(KuduToParquetKey key) {
    // sampling group index
    int index = key.getSampleGroup() + (key.getDayId() - minDayId) * BatchLoaderConstants.SAMPLING_GROUP_COUNT;
    for (int i = 0; i < splitIndexList.size(); i++) {
      if (index < splitIndexList.get(i)) {
        return i;
      }
    }

    return splitIndexList.size();
  }

  @Override
  public void map(NullWritable key, RowResult row, Context context) throws IOException, InterruptedException {
    EventData eventData = null;
    try {
      eventData = tableConverter.convertToEventData(row);

    } catch (BatchLoaderException e) {
      throw new IOException("convert kudu row value to event data failed.", e);
    }

    KuduToParquetKey parquetKey = new KuduToParquetKey();
    parquetKey.setDayId(eventData.getDayId());
    parquetKey.setSampleGroup(SamplingGroupUtil.calcSamplingGroup(eventData.getUserId()));
    parquetKey.setUserId(eventData.getUserId());
    parquetKey.setEventTime(eventData.getRealTimestamp());
    parquetKey.setPartitionId(getPartitionId(parquetKey));

    // Each key must be no smaller than the previous one under compareTo; the first decrease fails
    // the task.
    if (useFaultTolerantScan) {
      // verify data ordered
      if (lastKey != null ) {
        if (lastKey.compareTo(parquetKey) > 0) {
          LOG.error("input event data is not ordered by key, last key: {}, current key: {}", lastKey, parquetKey);
          throw new IOException("event data is not ordered by key");
        }
      } else {
        lastKey = new KuduToParquetKey();
      }
      // Copies the values instead of keeping parquetKey, because that object is handed to the
      // framework.
      lastKey.deepCopy(parquetKey);
    }

    kryo.writeObject(output, eventData);
    // Kryo's Output holds bytes in its own buffer until it is flushed, so the flush must come
    // before reading outputBuffer.
    output.flush();
    context.write(parquetKey, new BytesWritable(outputBuffer.toByteArray()));
    // Without this reset, the next record's bytes would be appended after this one's.
    outputBuffer.reset();
  }
}
