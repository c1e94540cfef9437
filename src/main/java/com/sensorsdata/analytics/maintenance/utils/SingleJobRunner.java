/*
 * Command-line entry point that runs one maintenance job chosen by its first argument. It
 * initializes itself as a BatchLoaderJob and registers itself with the shared factory, so the job
 * is built from this runner's clients. It then runs the job with the full argument list and calls
 * finish whatever the outcome. Any exception is logged and turned into exit code -1.
 */
package com.sensorsdata.analytics.maintenance.utils;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.common.db.bean.MaintenanceJobConfBean;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobBase;
import com.sensorsdata.analytics.maintenance.job.MaintenanceJobFactory;

import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class SingleJobRunner extends BatchLoaderJob {
  private final static Logger logger = LoggerFactory.getLogger(SingleJobRunner.class);

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new SingleJobRunner(), args);
    System.exit(res);
  }

  @Override
  public int run(String[] args) throws Exception {
    logger.info("start to run job by args: {}", Joiner.on(" ").join(args));

    // 第一个参数为作业名称
    String jobName = args[0];

    try {
      // init must run before registration so the factory hands out initialized clients and
      // configuration.
      super.init();
      // 注册 MaintenanceJobFactory
      MaintenanceJobFactory.getInstance().setBatchLoaderJob(this);

      MaintenanceJobConfBean json = new MaintenanceJobConfBean();
      json.setName(jobName);
      MaintenanceJobBase maintenanceJob = MaintenanceJobFactory.getInstance().createMaintenanceJob(json);
      // The full args, including the job name at index 0, are passed on; an unknown name makes the
      // factory return null, which throws NullPointerException here and is caught below as -1.
      return maintenanceJob.run(args);
    } catch (Exception e) {
      logger.error("failed to run event merger job", e);
      return -1;
    } finally {
      // finish runs on success, on failure and after an init error alike.
      super.finish();
    }
  }
}
