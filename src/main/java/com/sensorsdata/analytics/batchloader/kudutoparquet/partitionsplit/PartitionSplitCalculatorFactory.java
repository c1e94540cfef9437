/*
 * Chooses the split calculator from the helper's strategy: BY_STABILITY yields the stability
 * calculator and any other value the default one.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit;

import java.sql.SQLException;

public class PartitionSplitCalculatorFactory {

  private PartitionSplitCalculatorFactory() {
  }

  public static PartitionSplitCalculator getPartitionSplitCalculator(PartitionSplitStrategyHelper helper)
      throws SQLException {
    // The strategy must be non-null, because equals is called on it.
    if (helper.getStrategy().equals(PartitionSplitStrategy.BY_STABILITY)) {
      return new ByStabilityPartitionSplitCalculator(helper);
    }
    return new ByDefaultPartitionSplitCalculator(helper);
  }
}
