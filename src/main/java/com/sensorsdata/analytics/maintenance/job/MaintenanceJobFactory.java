/*
 * Builds maintenance jobs by name, using the clients and configuration held by one registered
 * BatchLoaderJob. A caller first registers that loader with setBatchLoaderJob and then asks
 * createMaintenanceJob for a job. The name is matched against three fixed names, and each job type
 * receives its own subset of the loader's clients and config objects. Both methods synchronize on
 * the single shared instance, so registration and creation do not interleave.
 */
package com.sensorsdata.analytics.maintenance.job;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.common.db.bean.MaintenanceJobConfBean;
import com.sensorsdata.analytics.maintenance.device_id_remapping.DeviceIdRemappingJob;
import com.sensorsdata.analytics.maintenance.event_distincter.EventDistincterJob;
import com.sensorsdata.analytics.maintenance.event_merger.EventMergerJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceJobFactory {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceJobFactory.class);

  private static final String EVENT_MERGER = "event_merger";
  private static final String EVENT_DISTINCTER = "event_distincter";
  private static final String DEVICE_ID_REMAPPING = "device_id_remapping";

  /**
   * Source of every client and config passed to the jobs built here; it stays null until
   * setBatchLoaderJob is called.
   */
  private BatchLoaderJob batchLoaderJob;

  /**
   * Holder idiom: INSTANCE is built when getInstance first touches this nested class, and class
   * initialization runs only once, so one factory exists per JVM.
   */
  private static class SingletonHolder {
    private static final MaintenanceJobFactory INSTANCE = new MaintenanceJobFactory();
  }

  private MaintenanceJobFactory() {
  }

  public static MaintenanceJobFactory getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public synchronized void setBatchLoaderJob(BatchLoaderJob batchLoaderJob) {
    this.batchLoaderJob = batchLoaderJob;
  }

  public synchronized MaintenanceJobBase createMaintenanceJob(MaintenanceJobConfBean json) throws Exception {
    // Registration must happen first; without it every request fails here instead of building a
    // job whose clients are null.
    if (batchLoaderJob == null) {
      throw new Exception("batch loader job is null exception.");
    }

    // Names are compared ignoring case, so "Event_Merger" also selects the merger job; a null name
    // throws NullPointerException here.
    if (json.getName().equalsIgnoreCase(EVENT_MERGER)) {
      return new EventMergerJob(batchLoaderJob.getBatchLoaderConfigInfo(), batchLoaderJob.getMetaClient(),
          batchLoaderJob.getHdfsClient(), batchLoaderJob.getImpalaClient(),
          batchLoaderJob.getJobConf(), batchLoaderJob.getGlobalConfigInfo());
    } else if (json.getName().equalsIgnoreCase(EVENT_DISTINCTER)) {
      return new EventDistincterJob(batchLoaderJob.getBatchLoaderConfigInfo(), batchLoaderJob.getMetaClient(), batchLoaderJob.getHdfsClient(),
          batchLoaderJob.getImpalaClient(), batchLoaderJob.getJobConf());
    } else if (json.getName().equalsIgnoreCase(DEVICE_ID_REMAPPING)) {
      return new DeviceIdRemappingJob(batchLoaderJob.getBatchLoaderConfigInfo(), batchLoaderJob.getJobConf(), batchLoaderJob.getKuduConfigInfo(),
          batchLoaderJob.getMetaClient(), batchLoaderJob.getImpalaClient(), batchLoaderJob.getHdfsClient(),
          batchLoaderJob.getGlobalConfigInfo());
    } else {
      // An unrecognized name yields null rather than an exception, so callers must check the
      // result before running it.
      logger.error("unknown job conf: {}", json);
      return null;
    }
  }
}
