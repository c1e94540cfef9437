/*
 * Map side of the Parquet conversion. setup reads the split size, project id and time zone from
 * the job configuration and prepares a reusable Kryo serializer. outputAsEvent relies on that
 * state: it counts records per bucket and day, moves to a new partition index every
 * partitionSplitSize records, builds a ParquetConverterKey and emits the Kryo-serialized EventData
 * as the value.
 */
package com.sensorsdata.analytics.batchloader.parquetconvert;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetConverterMapper<K, V>
    extends Mapper<K, V, ParquetConverterKey, BytesWritable> {
  private static final Logger log = LoggerFactory.getLogger(ParquetConverterMapper.class);

  /**
   * Maps "E_<bucketId>_<dayId>" to a pair of (records in the current partition, partition index).
   * It lives per mapper instance, so indexes are counted separately in each map task.
   */
  private Map<String, MutablePair<Integer, Integer>> partitionMap;
  private Integer partitionSplitSize;
  protected int projectId;

  private Kryo kryo;
  private Output output;
  private ByteArrayOutputStream outputBuffer;

  protected void setup(Context context) throws IOException, InterruptedException {
    log.debug("begin setup");

    Configuration conf = context.getConfiguration();
    // Defaults to 50000; a value of zero or less turns partition splitting off, because of the
    // check in outputAsEvent.
    partitionSplitSize = conf.getInt("partition.split.size", 50000);
    projectId = conf.getInt("CURRENT_PROJECT_ID", -1);
    // -1 is the lookup default, so it means the key was missing from the configuration.
    if (projectId == -1) {
      log.error("failed to get project id.");
      throw new IOException("failed to get project id.");
    }

    String defaultTimeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
    try {
      DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimeZoneId);

    } catch (Exception e) {
      log.error("fail to set default timezone id.");

      System.exit(1);
    }
    this.partitionMap = new HashMap<>();

    //初始化序列化器
    this.kryo = new Kryo();
    // The Kryo output writes into one buffer that is reused for every record.
    kryo.register(EventData.class);
    this.outputBuffer = new ByteArrayOutputStream(1024);
    this.output = new Output(outputBuffer);
  }

  /**
   * 按bucketId和dayId统计记录数, 达到partition.split.size后切换到新的分区编号,
   * 再将EventData用Kryo序列化后输出
   */
  protected void outputAsEvent(Context context, EventData eventData)throws IOException, InterruptedException{

    Integer obsBucket = eventData.getBucketId();
    Integer eventData_dayId = eventData.getDayId();

    String key = "E_" + obsBucket + "_" + eventData_dayId;
    if (!partitionMap.containsKey(key)) {
      partitionMap.put(key, MutablePair.of(0, 0));
    }

    MutablePair<Integer, Integer> partition = partitionMap.get(key);
    partition.setLeft(partition.getLeft() + 1);

    // 如果超出分区阈值，则增加分区
    if (this.partitionSplitSize > 0 && partition.getLeft() >= this.partitionSplitSize) {
      partition.setRight(partition.getRight() + 1);
      partition.setLeft(0);
      log.info("switch to new partition index. [key={}, index={}]", key, partition.getRight());
    }

    ParquetConverterKey parquetConverterKey = new ParquetConverterKey();
    parquetConverterKey.setProjectId((int)eventData.getProjectId());
    parquetConverterKey.setType(0);
    parquetConverterKey.setBucketId(obsBucket);
    parquetConverterKey.setDayId(eventData_dayId);
    parquetConverterKey.setPartitionId(partition.getRight());
    // The sampling group is derived from the user id; it is a sort field but not part of grouping
    // or partitioning.
    parquetConverterKey.setSampleGroup(SamplingGroupUtil.calcSamplingGroup(eventData.getUserId()));
    parquetConverterKey.setUserId(eventData.getUserId());
    parquetConverterKey.setEventTime((eventData.getRealTimestamp()));

    kryo.writeObject(output, eventData);
    // Flush pushes Kryo's buffered bytes into outputBuffer; without it, toByteArray would miss
    // part or all of the record.
    output.flush();

    context.write(parquetConverterKey, new BytesWritable(outputBuffer.toByteArray()));

    // Reset after emitting, because toByteArray returns a copy; the next record then starts from
    // an empty buffer.
    outputBuffer.reset();
  }


}
