/*
 * Runs a single maintenance job and keeps its execution record in the database up to date. The
 * constructor builds a record marked RUNNING with zero progress. runJob inserts that record,
 * creates and sets up the job from its configuration, and runs it on a separate thread while
 * polling its progress. It then writes SUCCESS or FAIL with an end time. The record bean is shared
 * by every step: the id set on insert is what the later progress and status updates depend on.
 */
package com.sensorsdata.analytics.maintenance;

import com.sensorsdata.analytics.common.db.bean.MaintenanceJobConfBean;
import com.sensorsdata.analytics.common.db.bean.MaintenanceJobRecordBean;
import com.sensorsdata.analytics.common.db.dao.MaintenanceJobRecordDao;
import com.sensorsdata.analytics.common.utils.Timer;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobBase;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobFactory;
import com.sensorsdata.analytics.maintenance.utils.JobParameters;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MaintenanceJobRecord {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceJobRecord.class);

  private MaintenanceJobConfBean jobConfBean;
  private MaintenanceJobRecordDao jobInstanceDao;
  private MaintenanceJobRecordBean jobInstanceBean;
  private MaintenanceJobFactory maintenanceJobFactory;
  private MaintenanceJobBase maintenanceJob;

  /**
   * The names are stored through toString as the record's status string.
   */
  public enum Status {
    WAITING,
    RUNNING,
    SUCCESS,
    FAIL;

    /**
     * Returns the name of this enum constant, as contained in the declaration.
     *
     * @return the name of this enum constant
     */
    @Override
    public String toString() {
      return super.toString();
    }
  }

  MaintenanceJobRecord(
      MaintenanceJobConfBean jobConfBean,
      MaintenanceJobRecordDao jobRecordDao,
      int schedulerJobId,
      Date baseTime) {
    this(jobConfBean, jobRecordDao, schedulerJobId, baseTime, MaintenanceJobFactory.getInstance());
  }

  MaintenanceJobRecord(
      MaintenanceJobConfBean jobConfBean,
      MaintenanceJobRecordDao jobRecordDao,
      int schedulerJobId,
      Date baseTime,
      MaintenanceJobFactory factory) {
    this.jobConfBean = jobConfBean;
    this.jobInstanceDao = jobRecordDao;
    this.maintenanceJobFactory = MaintenanceJobFactory.getInstance();
    this.maintenanceJobFactory = factory;

    jobInstanceBean = new MaintenanceJobRecordBean();
    jobInstanceBean.setJobConfId(jobConfBean.getId());
    jobInstanceBean.setSchedulerJobId(schedulerJobId);
    jobInstanceBean.setBaseTime(baseTime);
    // The start time is taken at construction, before the record is inserted.
    jobInstanceBean.setStartTime(new Date());
    jobInstanceBean.setStatus(Status.RUNNING.toString());
    jobInstanceBean.setProgress(0.0f);
  }

  void runJob() throws Exception {
    try {
      // An SQLException from preparation becomes a plain Exception with no cause attached; other
      // exceptions from prepareJob pass through unchanged.
      prepareJob();
    } catch (SQLException e) {
      logger.error("failed to prepare job: {}", jobConfBean);
      throw new Exception("failed to prepare job.");
    }

    // The job serves as the Callable whose Integer result is checked below: zero means success,
    // and any other value marks the record FAIL.
    FutureTask<Integer> futureTask = new FutureTask<>(maintenanceJob);
    ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    executor.submit(futureTask);

    // Each pass takes about eleven seconds: one second before the completion check, then ten more
    // before progress is read. Completion is therefore noticed up to about eleven seconds late.
    while (true) {
      Timer.sleepSec(1);
      if (futureTask.isDone()) {
        logger.info("maintenance job is done.");
        break;
      }
      logger.info("maintenance job is running...");
      Timer.sleepSec(10);
      float progress = maintenanceJob.getProgress();
      // Progress is written only when it rises and stays below 1.0. With 0.3 stored, 0.5 is
      // written, but a repeated 0.5 or a 1.0 is not, leaving 1.0 to markSucceeded. A failed write
      // is only logged, and the job keeps running.
      if (progress - jobInstanceBean.getProgress() > 0 && progress < 1.0) {
        try {
          updateProgress(progress);
        } catch (SQLException e) {
          logger.warn("failed to update job progress.", e);
        }
      }
    }

    // get futureTask result
    int ret;
    try {
      // If the job threw, get rethrows that exception wrapped in an ExecutionException, and the
      // record is marked FAIL here.
      ret = futureTask.get();
    } catch (Exception e) {
      logger.info("maintenance job run failed.");
      markFailed();
      throw new Exception("maintenance job run exception.", e);
    } finally {
      // The executor is shut down whether get returned or threw; the task has already finished at
      // this point.
      executor.shutdown();
    }
    if (ret != 0) {
      logger.error("run maintenance job failed. ret={}", ret);
      markFailed();
      throw new Exception("run maintenance job failed. ret=" + ret);
    }
    logger.info("maintenance job run success.");
    markSucceeded();
  }

  private void prepareJob() throws Exception {
    // add an instance
    int jobInstanceId = jobInstanceDao.addNewJobInstance(jobInstanceBean);
    jobInstanceBean.setId(jobInstanceId);
    try {
      // create job and setup
      maintenanceJob = maintenanceJobFactory.createMaintenanceJob(jobConfBean);
      if (maintenanceJob == null) {
        logger.error("create maintenance job failed");
        throw new Exception("failed to create maintenance job.");
      }
      String[] args;
      try {
        args = JobParameters.parseParameters(jobConfBean.getParameters());
      } catch (IOException e) {
        logger.error("failed to parse job parameters", e);
        throw new Exception("failed to parse job parameters", e);
      }
      maintenanceJob.setUp(args);
    } catch (Exception e) {
      markFailed();
      throw e;
    }
  }

  private void updateProgress(float progress) throws SQLException {
    jobInstanceBean.setProgress(progress);
    jobInstanceDao.updateJobProgress(jobInstanceBean);
  }

  private void markFailed() throws SQLException {
    jobInstanceBean.setStatus(Status.FAIL.toString());
    jobInstanceBean.setEndTime(new Date());
    int affectRow = jobInstanceDao.updateJobStatus(jobInstanceBean);
    // Exactly one row must change; otherwise an SQLException is thrown, which from runJob's catch
    // blocks propagates in place of the job's own error.
    if (affectRow != 1) {
      logger.error(
          "update job status, affect row: {}, jobInstance: {}", affectRow, jobInstanceBean);
      throw new SQLException("failed to update job status.");
    }
  }

  private void markSucceeded() throws SQLException {
    jobInstanceBean.setStatus(Status.SUCCESS.toString());
    jobInstanceBean.setEndTime(new Date());
    jobInstanceBean.setProgress(1.0f);
    int affectRow = jobInstanceDao.updateJobStatus(jobInstanceBean);
    if (affectRow != 1) {
      logger.error(
          "update job status, affect row: {}, jobInstance: {}", affectRow, jobInstanceBean);
      throw new SQLException("failed to update job status.");
    }
  }
}
