/*
 * Deletes or prunes HDFS snapshots below a directory through HDFSClient, and deletes directories
 * that contain them. The recursive methods handle a snapshottable directory at its own level and
 * do not descend into it; only non-snapshottable directories are walked.
 * getRidOfSnapshotsRecursive removes every snapshot and then disallows snapshots through
 * AllowSnapshotUtil, using the two config fields, so these should be set first, as main does from
 * ZooKeeper. doRemoveTooOldSnapshotRecursive keeps only the newest snapshot.
 * removeOutdatedSnapshot deletes by age, taken from the timestamp prefix of each name. main
 * deletes the directory named by its last argument, snapshots included.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotUtil;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class HdfsUtil {
    private static final Logger logger = LoggerFactory.getLogger(HdfsUtil.class);

    /**
     * Both fields are null until their setters run and are handed to
     * AllowSnapshotUtil.disallowSnapshot; main sets each one only when ZooKeeper returns a
     * non-null value.
     */
    private GlobalConfigInfo globalConfigInfo = null;
    private BatchLoaderConfigInfo batchLoaderConfigInfo = null;

    public GlobalConfigInfo getGlobalConfigInfo() {
        return globalConfigInfo;
    }

    public void setGlobalConfigInfo(GlobalConfigInfo globalConfigInfo) {
        this.globalConfigInfo = globalConfigInfo;
    }

    public BatchLoaderConfigInfo getBatchLoaderConfigInfo() {
        return batchLoaderConfigInfo;
    }

    public void setBatchLoaderConfigInfo(BatchLoaderConfigInfo batchLoaderConfigInfo) {
        this.batchLoaderConfigInfo = batchLoaderConfigInfo;
    }

    /**
     * Convenience entry point that builds a new HDFSClient for the walk.
     */
    public void getRidOfSnapshotsRecursive(String path) throws Exception {
        getRidOfSnapshotsRecursive(new HDFSClient(), path);
    }

    /**
     * 删除给定目录在 HDFS 上所有的 快照，包括子目录.
     *
     * @throws Exception
     */
    public void getRidOfSnapshotsRecursive(HDFSClient hdfsClient,
                                           String path) throws Exception {
        // Any path for which isDirectory is false is skipped, which ends the recursion at plain
        // files.
        if (!hdfsClient.isDirectory(path)) {
            return ;
        }

        // In this branch subdirectories are not visited. Snapshots are deleted before
        // disallowSnapshot is called because HDFS refuses to disallow snapshots on a directory
        // that still has any.
        if (hdfsClient.isSnapshottable(path)) {
            logger.info("path={} is snapshottable", path);
            List<String> snapshotsNames = hdfsClient.listSnapshots(path);
            logger.info("snapshots={}", Joiner.on(",").join(snapshotsNames));

            for (String snapshotName : snapshotsNames) {
                logger.info("del snapshot, path={}, name={}", path, snapshotName);
                hdfsClient.deleteSnapshot(path, snapshotName);
            }
            // 禁止创建快照
            AllowSnapshotUtil.disallowSnapshot(globalConfigInfo, batchLoaderConfigInfo, path);
        } else {
            // Each subdirectory goes through the one-argument overload, which builds its own
            // HDFSClient for that level.
            List<String> subPaths = hdfsClient.listDirectoriesInPath(path, true);
            for (String subPath : subPaths) {
                // 递归删除子目录中的快照
                getRidOfSnapshotsRecursive(subPath);
            }
        }
    }

    /**
     * Entry point that builds a new HDFSClient and reuses it for the whole walk.
     */
    public void removeTooOldSnapshotRecursive(String path) throws IOException {
        doRemoveTooOldSnapshotRecursive(new HDFSClient(), path);
    }

    /**
     * 删除给定目录在 HDFS 上较久的 快照，保留最新的一个快照，包括子目录.
     *
     * @throws IOException
     */
    private void doRemoveTooOldSnapshotRecursive(HDFSClient hdfsClient,
                                                 String path) throws IOException {
        if (!hdfsClient.isDirectory(path)) {
            return ;
        }

        if (hdfsClient.isSnapshottable(path)) {
            logger.info("path={} is snapshottable", path);
            List<String> snapshotsNames = hdfsClient.listSnapshots(path);
            logger.info("snapshots={}", Joiner.on(",").join(snapshotsNames));
            // Sorting puts the names in ascending time order, so the last element is the newest
            // snapshot.
            DirectoryNameComparator.sortSnapshotNames(snapshotsNames);

            // Example: sorted names [a, b, c] give i = 1, so b and then a are collected and c is
            // kept. With zero or one snapshot, i starts below 0 and nothing is deleted.
            int i = snapshotsNames.size() - 2;
            List<String> toDelNames = new ArrayList<>();
            while (i >= 0) {
                toDelNames.add(snapshotsNames.get(i));
                i--;
            }
            for (String snapshotName : toDelNames) {
                logger.info("del snapshot, path={}, name={}", path, snapshotName);
                hdfsClient.deleteSnapshot(path, snapshotName);
            }
        } else {
            List<String> subPaths = hdfsClient.listDirectoriesInPath(path, true);
            for (String subPath : subPaths) {
                doRemoveTooOldSnapshotRecursive(hdfsClient, subPath);
            }
        }
    }

    /**
     * The snapshots are removed first because HDFS will not delete a directory tree that still
     * holds snapshots.
     */
    public void removeDirectoryRecursiveContainingSnapshots(HDFSClient hdfsClient, String path) throws Exception {
        // 删除路径下所有的快照
        getRidOfSnapshotsRecursive(hdfsClient, path);
        // 删除该目录
        hdfsClient.deleteDirectoryForce(path);
    }

    public void removeDirectoryRecursiveContainingSnapshots(String path) throws Exception {
        removeDirectoryRecursiveContainingSnapshots(new HDFSClient(), path);
    }

    /**
     * 遍历 rootPath 下的两级子目录, 在每个目录下删除早于当前时间 millsBefore 毫秒的过期快照.
     * @param hdfsClient 用于操作 HDFS 的对象
     * @param rootPath 需要进行过期快照删除的根路径
     * @param millsBefore 删除 millsBefore 毫秒以前的快照
     */
    public void removeAllOutdatedSnapshot(HDFSClient hdfsClient, String rootPath, long millsBefore) throws IOException {
        // The time is read once, so every directory is judged against the same moment.
        long now = System.currentTimeMillis();
        // Only directories exactly two levels below rootPath are checked. retainCount is 0, so
        // there is no count floor, but the loop in removeOutdatedSnapshot still keeps the newest
        // snapshot.
        for (String dir : hdfsClient.listDirectoriesInPath(rootPath)) {
            for (String directory : hdfsClient.listDirectoriesInPath(dir)) {
                removeOutdatedSnapshot(hdfsClient, directory, millsBefore, now, 0);
            }
        }
    }

    /**
     * 在 path 路径中删除早于当前时间 millsBefore 毫秒的快照
     * @param hdfsClient 用于操作 HDFS 的对象
     * @param path 删除过期快照的路径
     * @param millsBefore 删除 millsBefore 毫秒以前的快照
     * @param now 当前时间
     * @param retainCount 快照数量不超过该值时不删除任何快照
     * @throws IOException
     */
    public void removeOutdatedSnapshot(HDFSClient hdfsClient, String path, long millsBefore, long now, long retainCount)
            throws IOException {
        // A path that is not snapshottable is left alone, with no recursion into its children.
        if (hdfsClient.isSnapshottable(path)) {
            List<String> snapshotNameList = hdfsClient.listSnapshots(path);
            // Example: with retainCount 3 and three snapshots the method returns; with four, age
            // alone decides, and up to three of them can be deleted.
            if (snapshotNameList.size() <= retainCount) {
                logger.info("snapshots number={} <= {}, won't delete any snapshots", snapshotNameList.size(), retainCount);
                return;
            }
            // 按时间顺序升序排列快照
            DirectoryNameComparator.sortSnapshotNames(snapshotNameList);
            // 最新的快照不参与判断
            List<String> outdateSnapshotNameList = new ArrayList<>();
            long timeMills;
            // The loop stops one element short, so the newest snapshot is never a candidate.
            for (int i = 0; i < snapshotNameList.size() - 1; i++) {
                // The name "initial" has no timestamp, so its age comes from the modification time
                // of path/.snapshot/initial.
                if (snapshotNameList.get(i).equals("initial")) {
                    timeMills = hdfsClient.getFileStatus(path + "/.snapshot/initial").getModificationTime();
                } else {
                    // The text before the first '-' is parsed as the timestamp; a name with no '-'
                    // is parsed whole.
                    String[] parts = StringUtils.splitPreserveAllTokens(snapshotNameList.get(i), "-");
                    try {
                        timeMills = DateTimeUtil.shortDatetimeStringToMsTimestamp(parts[0]);
                    } catch (ParseException e) {
                        logger.error("failed to parse snapshot timestamp: {}", snapshotNameList.get(i));
                        // A name that fails to parse is logged and kept rather than deleted.
                        continue;
                    }
                }
                // Strictly greater, so a snapshot exactly millsBefore old is kept. Example: now
                // 10000, millsBefore 3000, timeMills 6000 gives an age of 4000, so the snapshot is
                // deleted.
                if (now - timeMills > millsBefore) {
                    outdateSnapshotNameList.add(snapshotNameList.get(i));
                }
            }
            for (String snapshotName : outdateSnapshotNameList) {
                logger.info("delete snapshot, path={}, name={}", path, snapshotName);
                hdfsClient.deleteSnapshot(path, snapshotName);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Only the last argument is used and any earlier ones are ignored; with no arguments this
        // throws ArrayIndexOutOfBoundsException.
        String argPath = args[args.length - 1];
        logger.info("will delete snapshots and other files recursively, directory={}", argPath);

        HdfsUtil hdfsUtil = new HdfsUtil();
        // try-with-resources closes the ZooKeeper client when the block exits normally or by
        // exception.
        try (ZookeeperClient zookeeperClient = new ZookeeperClient()) {
            // The Kerberos login happens before any config read or HDFS call.
            KerberosUtils.autoLogin();

            GlobalConfigInfo globalConfigInfo = zookeeperClient.getGlobalConfigInfo();
            BatchLoaderConfigInfo batchLoaderConfigInfo = zookeeperClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);

            if (null != globalConfigInfo) {
                hdfsUtil.setGlobalConfigInfo(globalConfigInfo);
            }

            if (null != batchLoaderConfigInfo) {
                hdfsUtil.setBatchLoaderConfigInfo(batchLoaderConfigInfo);
            }

            try {
                hdfsUtil.removeDirectoryRecursiveContainingSnapshots(argPath);
                logger.info("deleting done.");
            } catch (Exception e) {
                logger.error("fail to delete directory. directory={}.", argPath, e);
                // Exits with a nonzero status so that a calling script can see the failure.
                System.exit(-1);
            }

        }
    }
}
