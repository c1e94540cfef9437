/*
 * Entry point that reads the scheduler record id and base time from the environment, initializes
 * the job manager, runs all due maintenance jobs, and turns the outcome into a process exit code.
 */
package com.sensorsdata.analytics.maintenance;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobFactory;

import java.util.Date;

import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceMain extends BatchLoaderJob {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceJobRecord.class);

  private MaintenanceJobManager maintenanceJobManager;

  private MaintenanceMain() {
    super();
    maintenanceJobManager = new MaintenanceJobManager();
  }

  @Override
  public void init() throws Exception {
    // Parent initialization runs first, before any environment lookup.
    super.init();
    String s = System.getenv(("SCHEDULER_JOB_RECORD_ID"));
    if (s == null) {
      logger.error("failed to get SCHEDULER_JOB_RECORD_ID from env.");
      throw new Exception("failed to get SCHEDULER_JOB_RECORD_ID from env.");
    }
    // A value that is not a decimal integer throws NumberFormatException, which run handles as an
    // init failure.
    int schedulerJobId = Integer.parseInt(s);

    String baseTimeStr = System.getenv().get("SCHEDULER_BASE_TIME");
    if (baseTimeStr == null) {
      logger.error("failed to get SCHEDULER_BASE_TIME from env.");
      throw new Exception("failed to get SCHEDULER_BASE_TIME from env.");
    }
    Date baseTime = DateFormat.DEFAULT_DATETIME_FORMAT.parse(baseTimeStr);
    // The factory keeps this instance. It is registered before the manager's init and before any
    // job is created in waitJobComplete.
    MaintenanceJobFactory.getInstance().setBatchLoaderJob(this);
    maintenanceJobManager.init(schedulerJobId, baseTime);
  }

  @Override
  public int run(String[] args) throws Exception {

    // init
    try {
      // An init failure returns -1 and a job failure returns -2, so the exit code tells the two
      // apart; finish runs on both paths.
      init();
    } catch (Exception e) {
      logger.error("init maintenance job failed.", e);
      finish();
      return -1;
    }

    // run jobs
    try {
      maintenanceJobManager.waitJobComplete();
    } catch (Exception e) {
      logger.error("run maintenance job failed.", e);
      return -2;
    } finally {
      finish();
    }

    logger.info("run all maintenance job success.");
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner handles generic Hadoop options before calling run, and the value run returns
    // becomes the process exit status.
    int exitCode = ToolRunner.run(new MaintenanceMain(), args);
    System.exit(exitCode);
  }
}
