package com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit;

import java.util.List;

/**
 * 分区切分策略计算器
 */
public interface PartitionSplitCalculator {

  /**
   * partition split by file count use this method
   * @return split index list
   * @throws Exception 计算失败
   */
  List<Integer> getSplitIndexList() throws Exception;
}
