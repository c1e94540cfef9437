/*
 * Tracks the overall progress of a multi-step run as a fraction: the progress of finished steps,
 * plus the live progress of the current Hadoop job scaled by its share of the total task count.
 * setCurrentTaskNum must be called before calculateProgress is called with a submitted job.
 */
package com.sensorsdata.analytics.maintenance.utils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.mapreduce.Job;

public class ProgressManager {

  public static final float PROGRESS_ZERO = 0.0f;
  /**
   * Absolute progress already earned by completed steps, set by the caller; calculateProgress adds
   * the current job's share on top of it.
   */
  private float finishedTaskProgress;
  private float totalProgress;
  private AtomicInteger currentTaskNum;
  private AtomicInteger totalTaskNum;

  public ProgressManager(int taskNumber) {
    finishedTaskProgress = PROGRESS_ZERO;
    totalProgress = PROGRESS_ZERO;
    totalTaskNum = new AtomicInteger(taskNumber);
  }

  public void setFinishedTaskProgress(float progress) {
    finishedTaskProgress = progress;
  }

  /**
   * This must be called before calculateProgress with isJobSubmitted true, because currentTaskNum starts
   * out null.
   */
  public void setCurrentTaskNum(int taskNum) {
    currentTaskNum = new AtomicInteger(taskNum);
  }

  public float getProgress() {
    return totalProgress;
  }

  /**
   * 计算总进度：isJobSubmitted 为 true 时在已完成进度上累加当前作业的进度，否则只使用已完成的进度。
   *
   * @param job 当前执行的作业
   * @param isJobSubmitted 是否计入当前作业的进度
   */
  public synchronized void calculateProgress(Job job, boolean isJobSubmitted) throws IOException {
    if (!isJobSubmitted) {
      totalProgress = finishedTaskProgress;
      return;
    }

    int numReduce = job.getNumReduceTasks();
    float sum = job.mapProgress();
    if (numReduce > 0) {
      sum = (sum + job.reduceProgress()) / 2.0f;
    }

    // Example: finished 0.5, map progress 0.4 with no reducers, and currentTaskNum 2 of
    // totalTaskNum 8 give 0.5 + 0.4*2/8 = 0.6; with reducers, map and reduce progress are averaged
    // first. A total of zero yields a non-finite float instead of an exception.
    totalProgress = finishedTaskProgress +
        sum * currentTaskNum.intValue() / totalTaskNum.intValue();
  }
}
