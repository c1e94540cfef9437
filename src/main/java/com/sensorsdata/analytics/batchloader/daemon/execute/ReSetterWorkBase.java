/*
 * A work that, after it finishes, returns a chosen list of other works to READY. SchedulePlanFinal
 * calls doReSetterWork once this work's finish check passes.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ReSetterWorkBase extends WorkBase implements ReSetter {
  private List<WorkBase> worksToReset = new ArrayList<>();

  public ReSetterWorkBase(int projectId) {
    super(projectId);
  }

  @Override
  public final void setWorksToReset(WorkBase... works) {
    // Replaces the previous list instead of appending to it; the Arrays.asList view is fixed-size.
    worksToReset = Arrays.asList(works);
  }

  public final List<WorkBase> getWorksToReset() {
    return worksToReset;
  }

  @Override
  public final void doReSetterWork() {
    worksToReset.forEach(WorkBase::reset);
  }
}
