/*
 * Computes reduce split points over partition keys. Each day's keys start at SAMPLING_GROUP_COUNT
 * * (day - minDayId). If some bucket needs more than one split and the unstable start day is not
 * after today, days before that start are grouped by file count. Each day from the start to the
 * handled maximum is cut into maxTableBucketSplitNum equal slices, and any later days are grouped
 * by count again. On that path it also marks the start day stable and saves the bucket split
 * numbers. Otherwise every partition is grouped by count, as the default strategy does.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * 稳定性切分策略计算器
 */
@Slf4j
public class ByStabilityPartitionSplitCalculator implements PartitionSplitCalculator {

  private PartitionSplitStrategyHelper helper;

  public ByStabilityPartitionSplitCalculator() {
  }

  public ByStabilityPartitionSplitCalculator(PartitionSplitStrategyHelper helper) {
    this.helper = helper;
    log.debug("ByStabilityPartitionSplitCalculator");
  }

  @Override
  public List<Integer> getSplitIndexList() throws Exception {
    BatchLoaderConfigInfo configInfo = getConfigInfo();
    long batchSplitSize = configInfo.getKuduToParquetSplitCountPerReduce(); // 切割
    int latency4stability = configInfo.getKuduToParquetLatencyDayForStability(); // 切割稳定天数，是指的距离当天多少天内的为动态可能变更的
    int minDayId = getMinDayId(); // 最小天id
    int maxDayId = getMaxDayId(); // 数据最大天id
    int nowDay = getNowDayId(); // 今天天id
    int unstableStartPosition = getUnstableStartDayId(); // 需要动态变更的天id
    // 逻辑上允许的、可处理的最大天id
    int maxDayId4Handle = maxDayId > nowDay + latency4stability ? nowDay + latency4stability : maxDayId;

    Map<Integer, Integer> tableBucketSplitNum = getBucketSplitNumMap();
    // A null map means there were no bucket sizes, so the value 1 sends the run down the
    // count-only branch.
    int maxTableBucketSplitNum = !Objects.isNull(tableBucketSplitNum) ? tableBucketSplitNum.values()
        .stream().mapToInt(Integer::intValue).max().getAsInt() : 1;
    List<Integer> splitIndexes = new ArrayList<>();
    Map<Integer, Long> partitionFileCountMap = getPartitionInfoMap(); // 文件数量/分区，<partition_id, count>
    if (maxTableBucketSplitNum > 1 && unstableStartPosition <= nowDay) {
      long sumCount = 0;
      for (Map.Entry<Integer, Long> entry : partitionFileCountMap.entrySet()) {
        // Keys before the unstable start day belong to stable days and are grouped by file count.
        if (entry.getKey() < BatchLoaderConstants.SAMPLING_GROUP_COUNT * (unstableStartPosition - minDayId)) {
          sumCount += entry.getValue();
          if (sumCount > batchSplitSize) {
            splitIndexes.add(entry.getKey());
            sumCount = entry.getValue();
          }
        } else if (entry.getKey() < BatchLoaderConstants.SAMPLING_GROUP_COUNT * (unstableStartPosition - minDayId) + BatchLoaderConstants.SAMPLING_GROUP_COUNT / maxTableBucketSplitNum) {
          sumCount += entry.getValue();
        } else {
          break;
        }
      }
      // If stable leftovers plus that first slice exceed the limit, a split at the start day's
      // first key separates them.
      if (sumCount > batchSplitSize) { // 补上最后一个key
        splitIndexes.add(BatchLoaderConstants.SAMPLING_GROUP_COUNT * (unstableStartPosition - minDayId));
      }
      // For each day from the start to the cap, j from 1 to n adds a split every COUNT/n keys;
      // with n=2 the splits fall at day start + COUNT/2 and day start + COUNT. Integer division
      // can leave the j=n split short of the next day's first key.
      for (int i = unstableStartPosition; i <= maxDayId4Handle; i++) {
        for (int j = 1; j <= maxTableBucketSplitNum; j++) {
          splitIndexes.add(BatchLoaderConstants.SAMPLING_GROUP_COUNT * (i - minDayId) + BatchLoaderConstants.SAMPLING_GROUP_COUNT / maxTableBucketSplitNum * j);
        }
      }

      sumCount = 0;
      // When data runs past the cap, this sums the last slice of the last handled day. Every key
      // in that slice must be in the map, because get's result is unboxed.
      if (maxDayId4Handle < maxDayId) { //针对不满足对应天数字段的情况进行分割
        for (int j = BatchLoaderConstants.SAMPLING_GROUP_COUNT * (maxDayId4Handle - minDayId + 1) - BatchLoaderConstants.SAMPLING_GROUP_COUNT / maxTableBucketSplitNum;
            j < BatchLoaderConstants.SAMPLING_GROUP_COUNT * (maxDayId4Handle - minDayId + 1); j++) {
          sumCount += partitionFileCountMap.get(j);
        }
        // A slice over the limit keeps its closing split as a batch of its own. Otherwise that
        // split is dropped, so the slice merges into the count grouping of the later days below.
        if (sumCount > batchSplitSize) {
          sumCount = 0;
        } else {
          splitIndexes.remove(splitIndexes.size() - 1);
        }
        for (Map.Entry<Integer, Long> entry : partitionFileCountMap.entrySet()) {
          if (entry.getKey() < BatchLoaderConstants.SAMPLING_GROUP_COUNT * (maxDayId4Handle - minDayId + 1)) {
            continue;
          }
          sumCount += entry.getValue();
          if (sumCount > batchSplitSize) {
            splitIndexes.add(entry.getKey());
            sumCount = entry.getValue();
          }
        }
      }

      // 2. mark the partition of the dayId is stable
      // 最后标记某分区为稳定分区
      markPartitionStable(unstableStartPosition);

      // 3. save tableSplitCountMap
      //记录表分区属性切分块数
      saveTablePartitionSplitNum(tableBucketSplitNum);
    } else {
      // Count-only grouping, identical to the default strategy.
      long sumCount = 0;
      for (Map.Entry<Integer, Long> entry : partitionFileCountMap.entrySet()) {
        sumCount += entry.getValue();

        if (sumCount > batchSplitSize) {
          splitIndexes.add(entry.getKey());
          sumCount = entry.getValue();
        }
      }
    }
    logCalculationState(unstableStartPosition, minDayId, maxDayId, tableBucketSplitNum,
        maxTableBucketSplitNum, splitIndexes, partitionFileCountMap);
    return splitIndexes;
  }

  /**
   * 作为稳定切割的依据
   * @return min day id of reduce
   */
  private int getMinDayId() {
    return helper.getMinDayId();
  }

  /**
   * 作为稳定切割的依据
   * @return max day of mapper
   */
  private int getMaxDayId() {
    return helper.getMaxDayId();
  }

  /**
   * 作为稳定切割的依据
   * @return un stable start position
   */
  private int getUnstableStartDayId() {
    return helper.getUnstableStartDayId();
  }

  private int getNowDayId() {
    return helper.getNowDayId();
  }

  /**
   * 作为稳定切割的依据
   * @return partition info
   */
  private Map<Integer, Long> getPartitionInfoMap() {
    return helper.getPartitionInfoMap();
  }

  /**
   * 当天的总文件数
   * @return day file count
   */
  private Map<Integer, Long> getDayCountMap() {
    return helper.getDayCountMap();
  }

  /**
   * 根据最大行数的天作为切分的依据
   * @return <bucket_id, num>
   * @throws Exception 没找到符合条件的天数据
   */
  private Map<Integer, Integer> getBucketSplitNumMap() throws Exception {
    int maxCountDayId = helper.getMaxRowCountDayId();
    // -1 means the helper found no day to base the split on, and the whole calculation fails.
    if (-1 == maxCountDayId) {
      throw new Exception("There are no max count DayId, must have something wrong.");
    }
    Map<Integer, Long> bucketFileSizeMap = helper.getTotalParquetSizeByBucketOnMaxCountDayId(maxCountDayId);
    log.debug("maxRowCountDayId = {}, bucketFileSizeMap: {}", maxCountDayId, bucketFileSizeMap);
    // A null result makes getSplitIndexList fall back to count-only splitting.
    if (Objects.isNull(bucketFileSizeMap) || bucketFileSizeMap.isEmpty()) {
      return null;
    }
    return helper.getSplitNum(bucketFileSizeMap);
  }

  private BatchLoaderConfigInfo getConfigInfo() {
    return helper.getBatchLoaderConfigInfo();
  }

  /**
   * 标记分区为稳定分区
   * @param dayId 天id
   * @throws SQLException SQL异常
   */
  private void markPartitionStable(int dayId) throws SQLException {
    helper.updatePartitionToStable(dayId);
  }

  /**
   * 保存表分区属性切分数
   * @param tableBucketSplitNum 表分区属性分割数
   * @throws SQLException SQL异常
   */
  private void saveTablePartitionSplitNum(Map<Integer, Integer> tableBucketSplitNum) throws SQLException {
    helper.updateTablePartitionSplitNum(tableBucketSplitNum);
  }

  /**
   * 记录日志
   */
  private void logCalculationState(int unstableStartPosition, int minDayId, int maxDayId, Map<Integer, Integer> tableBucketSplitNum,
      int maxBucketSplitNum, List<Integer> splitIndexes, Map<Integer, Long> fileCountMergeByDayIdMap) {
    log.debug("unstableStartDayId={}", unstableStartPosition);
    log.debug("minDayId={}", minDayId);
    log.debug("maxDayId: {}", maxDayId);
    log.debug("bucketSplitNumMap: {}", tableBucketSplitNum);
    log.debug("maxSplitNum: {}", maxBucketSplitNum);
    log.debug("splitIndexList: {}", splitIndexes);
    log.debug("partitionInfoMap: {}", fileCountMergeByDayIdMap);
    // Queries the helper again for day counts and today's id, only for logging.
    log.debug("dayCountMap: {}", getDayCountMap());
    log.debug("nowDayId: {}", getNowDayId());
  }
}
