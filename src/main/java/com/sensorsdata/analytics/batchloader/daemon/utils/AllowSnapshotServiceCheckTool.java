/*
 * Checks the snapshot permission switch end to end on a scratch HDFS directory. It reads the
 * batch-loader and global settings from ZooKeeper, logs the snapshot service settings, and makes
 * sure the test directory exists. If the directory is already snapshottable it is reset first, and
 * then AllowSnapshotUtil is asked to allow snapshots on it, so any failure surfaces as an
 * exception from main.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllowSnapshotServiceCheckTool {
    private static final Logger logger = LoggerFactory.getLogger(AllowSnapshotServiceCheckTool.class);

    public static void main(String[] args) throws Exception {
        try(ZookeeperClient zookeeperClient = new ZookeeperClient()) {
            BatchLoaderConfigInfo batchLoaderConfigInfo = zookeeperClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
            GlobalConfigInfo globalConfigInfo = zookeeperClient.getGlobalConfigInfo();

            String testPath = EnvConfig.SA_HDFS_ROOT + "/runtime/test_snapshot_dir";

            logger.info("[testPath = {}]", testPath);
            logger.info("[getAllowSnapshotUseService = {}]", batchLoaderConfigInfo.getAllowSnapshotUseService());
            logger.info("[getAllowSnapshotServiceUrl = {}]", batchLoaderConfigInfo.getAllowSnapshotServiceUrl());
            logger.info("[getAllowSnapshotServiceUrlList = {}]", batchLoaderConfigInfo.getAllowSnapshotServiceUrlList());
            // The token is masked in the log, so only whether it is set is visible.
            logger.info("[getAllowSnapshotServiceToken = {}]",
                    batchLoaderConfigInfo.getAllowSnapshotServiceToken() == null ? null : "******");

            HDFSClient hdfsClient = new HDFSClient();
            hdfsClient.mkdirIfNotExist(testPath);

            // Disallowing first means the allow call below starts from a non-snapshottable
            // directory, so it really runs the allow path.
            if (hdfsClient.isSnapshottable(testPath)) {
                logger.info("path is snapshottable, now disallow");
                AllowSnapshotUtil.disallowSnapshot(globalConfigInfo, batchLoaderConfigInfo, testPath);
            }

            logger.info("now allow snapshot.");
            // The directory is left snapshottable when main returns.
            AllowSnapshotUtil.allowSnapshot(globalConfigInfo, batchLoaderConfigInfo, testPath);

            logger.info("check finish.");
        }
    }
}
