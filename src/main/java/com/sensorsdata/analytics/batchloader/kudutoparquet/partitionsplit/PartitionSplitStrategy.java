package com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit;

/**
 * 最终的 reduce 切割策略，当前所支持的分区切分方案，目前支持两种：
 * <p>1. by default</p>
 * <p>2. by stability</p>
 *
 */
public enum PartitionSplitStrategy {
  //默认切割策略
  BY_DEFAULT("by_default_strategy"),
  //稳定性切割策略
  BY_STABILITY("by_stability_strategy");

  private String desc;

  PartitionSplitStrategy(String desc) {
    this.desc = desc;
  }

  /**
   * Returns desc rather than the constant name, for example "by_stability_strategy".
   */
  @Override
  public String toString() {
    return this.desc;
  }
}
