/*
 * Estimates how many parallel splits an event-merge task should use for one table, day and bucket,
 * and divides the partition's files among those splits. calculateEventMergerSplitNum adds up the
 * sizes of the data files, divides the total by the configured maximum size, rounds the result to
 * a power of two no larger than 64 and caps it at maxSplitNum. It writes the count to metadata
 * only when the count stays below that cap. getSplitNumAndStability reads the stored values back
 * with defaults applied. getFinalTaskList turns a split count into one PartitionManifest per
 * sampling-group range, plus one manifest for files that span more than one range.
 */
package com.sensorsdata.analytics.maintenance.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.parquet.index.SamplingGroupRange;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.hadoop.fs.FileStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMergerPartitionSplitEstimateUtil {
  private static final Logger logger = LoggerFactory.getLogger(EventMergerPartitionSplitEstimateUtil.class);

  private MetaClient metaClient;
  private BatchLoaderConfigInfo batchLoaderConfigInfo;

  public EventMergerPartitionSplitEstimateUtil(MetaClient metaClient, BatchLoaderConfigInfo batchLoaderConfigInfo) {
    this.metaClient = metaClient;
    this.batchLoaderConfigInfo = batchLoaderConfigInfo;
  }

  /**
   * 根据分区文件大小计算 Split 的数量
   */
  private int calculateSplitNumBySize(List<FileStatus> inputFiles) {
    double totalSize = 0.0;
    for (FileStatus file : inputFiles) {
      // Files whose names start with .index or .patch are skipped, so only data files count toward
      // the size.
      if (file.getPath().getName().startsWith(".index")
          || file.getPath().getName().startsWith(".patch")) {
        continue;
      }
      //累加文件大小
      totalSize += file.getLen();
    }

    //根据文件大小计算Split的个数
    int splitNum = (int) Math.ceil(totalSize / batchLoaderConfigInfo.getEventMergerMaxSize());

    //计算 Split 数对应的最接近的2的幂次方的整数
    splitNum = getNewSplitNumOfPowerOfTwo(splitNum);

    // Example: 900 MB of data with a 256 MB maximum gives ceil(3.52) = 4, which rounding leaves at
    // 4; with no data files the total is 0, and rounding turns that into 1.
    return splitNum;
  }

  /**
   * 获取最接近的 2 的幂次方的整数，最大为 64
   */
  public static int getNewSplitNumOfPowerOfTwo(int splitNum) {
    // Each step checks whether splitNum is at most 1.5 times i, using integer division, so values
    // round to the nearest power of two and a value at the midpoint goes down. Example: 6 becomes
    // 4, 7 becomes 8 at i=8 because (8+16)/2=12, 49 and above become 64, and zero or a negative
    // value becomes 1.
    for (int i = 1; i <= 64; i*=2) {
      // split_num < 64 的话 append 到最接近的 2 的指数次方
      if (64 == i) {
        splitNum = i;
        break;
      }

      if (splitNum <= (i + i * 2) / 2) {
        splitNum = i;
        break;
      }
    }

    return splitNum;
  }

  /**
   * 更新表分区的 split 数量
   */
  private void updatePartitionSplitNum(int tableId, int dayId, int bucketId, int splitNum) throws SQLException {
    metaClient.updatePartitionSplitNumByDayBucket(tableId, dayId, bucketId, splitNum);
  }

  /**
   * @return Pair.left:SplitNum, Pair.right:Stability
   */
  public MutablePair<Integer, Integer> getSplitNumAndStability(int tableId, int dayId, int bucketId) throws SQLException {
    // A stored split count of 0 is reported as 1; if MetaClient returns null, that null goes back
    // to the caller as is.
    MutablePair<Integer, Integer> splitNumAndStability = metaClient
      .getPartitionSplitNumAndStability(tableId, dayId, bucketId);

    if (null != splitNumAndStability) {
      if (0 == splitNumAndStability.getLeft()) {
        splitNumAndStability.left = 1;
      }

      // 计算 Stability 状态
      if (0 == splitNumAndStability.getRight()) {
        // Stability 0 is raised to 1 only when this day is at or before the table's newest stable
        // day; a null newest stable day leaves it at 0.
        Integer maxStableDayId = metaClient.getMaxStableDayId(tableId);
        // 如果 day_id <= max_stable_dayid 证明该分区需要重置成 stable 状态
        if (null != maxStableDayId && dayId <= maxStableDayId)
          splitNumAndStability.right = 1;
      }
    } else {
      logger.warn("fail to get splitNum and stability from table_partition");
    }

    return splitNumAndStability;
  }

  /**
   * 估算合并任务并行数，并更新 MetaData 的相关属性。
   *
   * @return splitNum
   */
  public Integer calculateEventMergerSplitNum(int tableId, int dayId, int bucketId,
                                               List<FileStatus> sourceFileSize, int maxSplitNum) throws SQLException {

    // 根据文件大小进行split计算，如果 splitNum < maxSplitNum 则使用该splitNum, 否则取 maxSplitNum 为 splitNum
    int splitNum = calculateSplitNumBySize(sourceFileSize);

    // Example: the size gives 16 and the cap is 8, so 8 is returned and nothing is written; a size
    // result of 4 under the same cap is stored and returned.
    if (splitNum < maxSplitNum) {
      updatePartitionSplitNum(tableId, dayId, bucketId, splitNum);
      return splitNum;
    }
    // 当 splitNum >= maxSplitNum 的时候，使用 maxSplitNum
    return maxSplitNum;
  }

  private List<SamplingGroupRange> buildSamplingGroupRanges(int splitNum) {
    List<SamplingGroupRange> rangeSet = new ArrayList<>();

    // The groups are divided evenly into consecutive inclusive min..max ranges, for example a
    // group count of 8 with splitNum 2 gives 0-3 and 4-7; a splitNum of 0 throws
    // ArithmeticException here.
    int interval = BatchLoaderConstants.SAMPLING_GROUP_COUNT / splitNum;
    int min = 0;
    int max = min + BatchLoaderConstants.SAMPLING_GROUP_COUNT / splitNum - 1;

    for (int i = 0 ; i < splitNum; ++i) {
      rangeSet.add(new SamplingGroupRange(min, max));
      min += interval;
      max += interval;
    }

    return rangeSet;
  }

  public List<PartitionManifest> getFinalTaskList(List<FileStatus> inputFiles, int splitNum,
                                                  int dayId, int bucketId) {
    List<PartitionManifest> partitionManifests = new ArrayList<>();

    // 对 inputFiles 基于 file name 中的 sampling group range 进行排序
    inputFiles.sort((FileStatus o1, FileStatus o2) -> {
      // Sorting by range lets the single pass below take files in order, each split resuming where
      // the previous one stopped; the caller's list is reordered in place.
      SamplingGroupRange range1 = SamplingGroupUtil.getSamplingGroupRangeFromFileName(o1.getPath().getName());
      SamplingGroupRange range2 = SamplingGroupUtil.getSamplingGroupRangeFromFileName(o2.getPath().getName());
      // 文件名中没有 range 时使用完整的 range
      if (null == range1) {
        range1 = new SamplingGroupRange(0, 63);
      }
      if (null == range2) {
        range2 = new SamplingGroupRange(0, 63);
      }
      return range1.compareTo(range2);
    });

    // 构造 split 的 range
    List<SamplingGroupRange> ranges = buildSamplingGroupRanges(splitNum);

    // files grouped by split range
    Map<SamplingGroupRange, List<FileStatus>> splitFilesMap = new TreeMap<>();

    // files whose range exceeds a single split range
    SamplingGroupRange largeSplitRange = new SamplingGroupRange(0, 63);
    splitFilesMap.put(largeSplitRange, new ArrayList<>());

    // rangeBegin marks the first file not yet examined, so each file is looked at once across all
    // splits rather than once per split.
    int rangeBegin = 0;
    for (SamplingGroupRange range : ranges) {
      splitFilesMap.put(range, new ArrayList<>());
      int rangeEnd = rangeBegin;
      for ( ; rangeEnd < inputFiles.size(); ++rangeEnd) {
        String fileName = inputFiles.get(rangeEnd).getPath().getName();
        SamplingGroupRange tmp = SamplingGroupUtil.getSamplingGroupRangeFromFileName(fileName);
        // 文件名中没有 range 时使用完整的 range
        if (null == tmp) {
          tmp = new SamplingGroupRange(0, 63);
        }
        // A file whose range starts outside this split ends this split's scan, and the next split
        // resumes with that same file.
        if (tmp.getMin() < range.getMin() || tmp.getMin() > range.getMax()) {
          break;
        } else {
          // Example with splits 0-15 and 16-31: a file covering 0-15 joins the first split, 0-31
          // starts inside it but runs past 15 and goes to the spanning group, and 16-31 stops the
          // first scan and is taken by the second.
          if  (tmp.getMax() <= range.getMax()) {
            splitFilesMap.get(range).add(inputFiles.get(rangeEnd));
          } else {
            splitFilesMap.get(largeSplitRange).add(inputFiles.get(rangeEnd));
          }
        }
      }
      rangeBegin = rangeEnd;
    }

    // 为每个 range 构造 PartitionManifest，记录其中的文件名
    for (List<FileStatus> files : splitFilesMap.values()) {
      // One manifest is built per map entry, including an empty manifest for a range that received
      // no files; files are recorded by name only.
      PartitionManifest manifest = new PartitionManifest(dayId, bucketId);
      for (FileStatus file : files) {
        manifest.getSourceFiles().add(file.getPath().getName());
      }
      partitionManifests.add(manifest);
    }

    return partitionManifests;
  }
}
