/*
 * Turns partition file counts into split points for reduce batches. It walks the helper's
 * partition map, keeps a running sum and records a partition key whenever the sum passes the
 * configured count per reduce.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 默认分区切分策略
 */
@Slf4j
public class ByDefaultPartitionSplitCalculator implements PartitionSplitCalculator {

  private PartitionSplitStrategyHelper helper;

  public ByDefaultPartitionSplitCalculator(PartitionSplitStrategyHelper helper) {
    this.helper = helper;
    log.debug("ByDefaultPartitionSplitCalculator");
  }

  @Override
  public List<Integer> getSplitIndexList() throws Exception {
    long batchSize = getConfigInfo().getKuduToParquetSplitCountPerReduce();
    List<Integer> splitIndexes = new ArrayList<>();
    Map<Integer, Long> partitionInfoMap = getPartitionInfoMap();
    long sumCount = 0;
    // Results come in the map's iteration order, so split points are ascending only if the
    // helper's map is ordered by key.
    for (Map.Entry<Integer, Long> entry : partitionInfoMap.entrySet()) {
      sumCount += entry.getValue();
      if (sumCount > batchSize) {
        splitIndexes.add(entry.getKey());
        log.debug("sumCount = {}, key = {}", sumCount, entry.getKey());
        // The sum restarts with this partition's own count, so the split partition opens the next
        // batch. With a limit of 10 and counts 4, 5 and 3, the sums are 4, 9 and 12, so the split
        // falls on the third key and the sum becomes 3. A partition larger than the limit ends up
        // alone in its batch.
        sumCount = entry.getValue();
      }
    }
    return splitIndexes;
  }

  private BatchLoaderConfigInfo getConfigInfo() {
    return helper.getBatchLoaderConfigInfo();
  }

  private Map<Integer, Long> getPartitionInfoMap() {
    return helper.getPartitionInfoMap();
  }

}
