/*
 * Picks the maintenance job configurations that are due and runs them one after another. init
 * loads the candidates: one-time jobs if any exist, otherwise only routine jobs whose interval has
 * passed. waitJobComplete sorts them and runs each one through a MaintenanceJobRecord.
 * scheduleTime is fixed when the manager is built and is used both for the due check and as the
 * completion time written back, so init must come before waitJobComplete.
 */
package com.sensorsdata.analytics.maintenance;

import com.sensorsdata.analytics.common.db.bean.MaintenanceJobConfBean;
import com.sensorsdata.analytics.common.db.dao.MaintenanceJobConfDao;
import com.sensorsdata.analytics.common.db.dao.MaintenanceJobRecordDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MaintenanceJobManager {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceJobRecord.class);

  private MaintenanceJobConfDao jobConfDao;
  private MaintenanceJobRecordDao jobInstanceDao;
  private Date scheduleTime;
  private List<MaintenanceJobConfBean> jobConfList;
  private int schedulerJobId;
  private Date baseTime;

  /**
   * The integer codes match the type value of job configurations, which is compared directly with
   * ONETIME.index and ROUTINE.index.
   */
  public enum JobType {
    UNKNOWN(0),
    ONETIME(1),
    ROUTINE(2);

    private int index;
    private static JobType[] indexArray;

    static {
      indexArray = new JobType[JobType.values().length];
      // Each constant is stored at its own index, which works only while the indices run from 0 to
      // size-1 with no gaps or repeats.
      for (JobType t : JobType.values()) indexArray[t.index] = t;
    }

    JobType(int index) {
      this.index = index;
    }

    @Override
    public String toString() {
      return super.toString();
    }

    public static JobType fromInt(int val) {
      // Only 1 and 2 are looked up: fromInt(2) gives ROUTINE, while 0, 7 or -1 all give UNKNOWN.
      if (val >= JobType.ONETIME.index && val <= JobType.ROUTINE.index) return indexArray[val];
      else return UNKNOWN;
    }
  }

  MaintenanceJobManager() {
    jobConfDao = new MaintenanceJobConfDao();
    jobInstanceDao = new MaintenanceJobRecordDao();
    scheduleTime = new Date();
  }
  MaintenanceJobManager(MaintenanceJobConfDao jobConfDao, MaintenanceJobRecordDao jobInstanceDao) {
    this.jobConfDao = jobConfDao;
    this.jobInstanceDao = jobInstanceDao;
    scheduleTime = new Date();
  }

  void init(int schedulerJobId, Date baseTime) throws Exception {
    jobConfList = loadAvailableJobConfs();
    this.schedulerJobId = schedulerJobId;
    this.baseTime = baseTime;
  }

  void waitJobComplete() throws Exception {
    jobConfList = MaintenanceJobScheduler.sortJobConfList(jobConfList);

    if (jobConfList.isEmpty()) {
      logger.warn("no available maintenance job to run.");
      return;
    }

    // run jobs
    for (MaintenanceJobConfBean jobConf : jobConfList) {
      logger.info("start to run job: {}", jobConf);
      MaintenanceJobRecord jobInstance =
          new MaintenanceJobRecord(jobConf, jobInstanceDao, schedulerJobId, baseTime);
      try {
        // Jobs run in sequence, and the first failure ends the loop, so later jobs in the list are
        // not run.
        jobInstance.runJob();
      } catch (Exception e) {
        logger.info("run maintenance job failed.", e);
        throw new Exception("failed to run maintenance job.", e);
      } finally {
        // finish job conf status
        completeJobConf(jobConf);
      }
    }
  }

  private List<MaintenanceJobConfBean> loadAvailableJobConfs() throws Exception {
    List<MaintenanceJobConfBean> availableJobConfs = new ArrayList<>();
    List<MaintenanceJobConfBean> jobConfs = jobConfDao.getAvailableJobConfList();

    for (MaintenanceJobConfBean jobConf : jobConfs) {
      // One-time jobs take precedence: if any are available, routine jobs are skipped for this
      // run.
      if (jobConf.getType() == JobType.ONETIME.index) {
        availableJobConfs.add(jobConf);
      }
    }

    if (availableJobConfs.isEmpty()) {
      for (MaintenanceJobConfBean jobConf : jobConfs) {
        if (jobConf.getType() == JobType.ROUTINE.index) {
          Date trigger = jobConf.getLastTriggerTime();
          // A routine job with no trigger time is always due. With a 3600-second interval and a
          // last trigger 7200 seconds before scheduleTime, 7,200,000 ms is greater than 3,600,000
          // ms, so the job runs; a gap of exactly 3600 seconds does not.
          if (trigger == null
              || scheduleTime.getTime() - trigger.getTime()
                  > jobConf.getTriggerIntervalSecs() * 1000) {
            availableJobConfs.add(jobConf);
          }
        }
      }
    }
    return availableJobConfs;
  }

  private void completeJobConf(MaintenanceJobConfBean jobConf) throws SQLException {
    List<Integer> jobIds = new ArrayList<>();
    jobIds.add(jobConf.getId());
    int affectRow;
    if (jobConf.getType() == JobType.ONETIME.index) {
      affectRow = jobConfDao.completeOneTimeJob(jobIds, scheduleTime);
    } else {
      affectRow = jobConfDao.completeRoutineJob(jobIds, scheduleTime);
    }
    // The update targets a single id, so exactly one row must change; zero or several rows raise
    // an SQLException.
    if (affectRow != 1) {
      logger.error(
          "update job conf status failed. affect row: {}, job conf: {}",
          affectRow,
          jobConf.toString());
      throw new SQLException("update job conf failed. affect row=" + affectRow);
    }
  }
}
