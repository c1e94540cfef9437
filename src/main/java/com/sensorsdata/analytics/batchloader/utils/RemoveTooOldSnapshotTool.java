/*
 * Command-line entry that passes its last argument as a directory to HdfsUtil to remove too-old
 * snapshots recursively, exiting with -1 on any exception.
 */
package com.sensorsdata.analytics.batchloader.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveTooOldSnapshotTool {

  private static final Logger logger = LoggerFactory.getLogger(RemoveTooOldSnapshotTool.class);

  public static void main(String[] args) {

    // Any earlier arguments are ignored.
    String dir = args[args.length - 1];

    logger.info("remove too old snapshots recursively, directory={}", dir);

    final HdfsUtil hdfsUtil = new HdfsUtil();
    try {
      hdfsUtil.removeTooOldSnapshotRecursive(dir);
      logger.info("remove too old snapshots recursively done. directory={}", dir);
    } catch (Exception e) {
      logger.error("remove too old snapshots recursively. directory={}.", dir, e);
      System.exit(-1);
    }
  }
}
