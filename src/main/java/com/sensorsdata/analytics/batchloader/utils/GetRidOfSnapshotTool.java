/*
 * Command-line tool that recursively removes HDFS snapshots under the directory given as the last
 * argument. After a Kerberos login, it configures HdfsUtil with the global and batch-loader
 * configs read from ZooKeeper and runs the recursive removal. The ZooKeeper client is closed by
 * try-with-resources. Any exception inside the try is logged and ends the process with status -1;
 * on success main simply returns.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetRidOfSnapshotTool {

    private static final Logger logger = LoggerFactory.getLogger(GetRidOfSnapshotTool.class);

    public static void main(String[] args) {
        // With no arguments this throws ArrayIndexOutOfBoundsException before the try block, so
        // that failure is not logged by the catch below and does not exit with -1.
        String directory = args[args.length - 1];
        logger.info("get rid of snapshots recursively, directory={}", directory);
        HdfsUtil hdfsUtil = new HdfsUtil();
        try (ZookeeperClient zookeeperClient = new ZookeeperClient()) {
            KerberosUtils.autoLogin();
            hdfsUtil.setGlobalConfigInfo(zookeeperClient.getGlobalConfigInfo());
            hdfsUtil.setBatchLoaderConfigInfo(zookeeperClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class));
            hdfsUtil.getRidOfSnapshotsRecursive(directory);
            logger.info("get rid of snapshots recursively done. directory={}", directory);
        } catch (Exception e) {
            logger.error("fail to get rid of snapshots recursively. directory={}.", directory, e);
            System.exit(-1);
        }
    }
}
