/*
 * Moves Parquet output left by a converter step into a physical table's HDFS partition
 * directories, then points Impala partitions at read-only HDFS snapshots of those directories.
 * doLoad walks <converter root>/<table>/data/<output dir>/<partition dir>. For each partition dir
 * it derives two partition values from the dir name and merges its files into <table hdfs
 * path>/<left>/<right>, renaming any that clash. It then snapshots that directory and sets the
 * Impala partition's location to the snapshot path. After every partition is handled it writes a
 * load_done marker and renames data to data_external.
 */
package com.sensorsdata.analytics.batchloader.migration;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.daemon.utils.EventPartitionTool;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.hadoop.hdfs.tools.DFSAdmin;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

class LoadRosTableData {

    private static final Logger logger = LoggerFactory.getLogger(LoadRosTableData.class);
    private final GlobalConfigInfo globalConfigInfo;
    private final HDFSClient hdfsClient;
    private final LoaderImpalaClient impalaClient;

    LoadRosTableData(
            GlobalConfigInfo config,
            HDFSClient hdfsClient,
            LoaderImpalaClient impalaClient) {
        globalConfigInfo = config;
        this.hdfsClient = hdfsClient;
        this.impalaClient = impalaClient;
    }

    /**
     * createUniqueSnapshot uses this as the base name and adds a suffix only when a directory
     * already has a snapshot with this name.
     */
    private static String buildBasicSnapshotName(long timestamp) {
        /**
         * snapshot name: {formatted datetime}-0-{timestamp in millis}.
         **/
        return String.format(
                "%s-%s-%s",
                DateFormat.SHORT_DATETIME_FORMAT.format(timestamp),
                "0",
                String.valueOf(timestamp));
    }

    void doLoad(String tableName, PhysicalTableBean physicalTable) throws Exception {
        // One timestamp is taken per call, so every partition loaded in this call gets a snapshot
        // sharing the same base name.
        long timestamp = System.currentTimeMillis();
        String newBasicSnapshotName = buildBasicSnapshotName(timestamp);
        logger.info("decide to use timestamp={}, newBasicSnapshotName={}", timestamp, newBasicSnapshotName);

        String nameNodeConverterPath =
                Paths.get(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, tableName).toString();

        String nameNodeData = Paths.get(nameNodeConverterPath, "data").toString();

        // Ensures the data dir exists so the listing has a directory to read; with no converter
        // output the loops do nothing and only the marker and rename run.
        hdfsClient.mkdirIfNotExist(nameNodeData);

        List<String> allSparkOutputDirs = hdfsClient.listDirectoriesInPath(nameNodeData);
        for (String sparkOutputDir : allSparkOutputDirs) {

            List<String> parquetDirs = hdfsClient.listDirectoriesInPath(sparkOutputDir);
            for (String parquetDir : parquetDirs) {

                // The dir name must parse into two integers, which become both the two path levels
                // under the table's HDFS path and the partition spec in SQL; a null result aborts
                // the whole load, and partitions already handled in this call stay as they are.
                ImmutablePair<Integer, Integer> partition = EventPartitionTool.parse(parquetDir);
                if (null == partition) {
                    String errMsg =
                            String.format(
                                    "bad partition dir of parquet converter, path=%s, targetTable=%s",
                                    parquetDir, tableName);
                    logger.error(errMsg);
                    throw new Exception(errMsg);
                }

                String correctPartitionedDir =
                        Paths.get(
                                        physicalTable.getHdfsPath(),
                                        String.valueOf(partition.getLeft()),
                                        String.valueOf(partition.getRight()))
                                .toString();

                // Files are merged before the snapshot is taken, so the snapshot holds the files
                // already in the partition plus the new ones.
                moveFilesWithoutConflict(parquetDir, correctPartitionedDir);
                String newSnapshotName = createUniqueSnapshot(newBasicSnapshotName, correctPartitionedDir);

                // A path inside .snapshot is a read-only view, so the Impala partition keeps
                // seeing this exact set of files even if the live directory changes later.
                String phoenixPartitionDir = Paths.get(correctPartitionedDir, ".snapshot", newSnapshotName).toString();

                SqlSnippet.addPartitionWithLocation(
                        impalaClient,
                        EnvConfig.IMPALA_DB_NAME,
                        physicalTable.getTableName(),
                        PartitionUtil.getStatementByPartition(partition.getLeft(), partition.getRight()),
                        phoenixPartitionDir);

                // the last step
                // alter table data partition default partition(xxx) set location
                String sql =
                        String.format(
                                "ALTER TABLE %s PARTITION(%s) SET LOCATION '%s'",
                                physicalTable.getTableName(),
                                PartitionUtil.getStatementByPartition(partition.getLeft().intValue(),
                                        partition.getRight().intValue()),
                                phoenixPartitionDir
                        );
                // The explicit SET LOCATION runs after the add step, so the partition ends up at
                // the new snapshot path whatever location it had before.
                impalaClient.loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, sql);
            }
        }

        // mark the conversion as done
        String doneFilePathInStandalone =
                Paths.get(nameNodeConverterPath, "load_done")
                        .toString();
        // Reached only after every partition dir has loaded; any exception above skips both the
        // marker and the rename.
        hdfsClient.touchEmptyFile(doneFilePathInStandalone, 3);

        // After the rename, a later call recreates an empty data dir and does not load the same
        // output twice.
        String dataExternal = nameNodeData + "_external";
        // 'data' is renamed to 'data_external' after the load
        hdfsClient.rename(nameNodeData, dataExternal);
    }

    /**
     * Merges every file of src into dest without overwriting: a name already in dest gets a random
     * UUID suffix. Example: dest has a.parquet and src has a.parquet and b.parquet, so a.parquet
     * arrives as a.parquet_<uuid> and b.parquet keeps its name. Each new name is added to
     * destFiles so later clash checks see it.
     */
    private void moveFilesWithoutConflict(String src, String dest) throws IOException {
        hdfsClient.mkdirIfNotExist(dest);

        Set<String> destFiles = new HashSet<>(hdfsClient.listFileNamesInPath(dest));
        Set<String> srcFiles = new HashSet<>(hdfsClient.listFileNamesInPath(src));

        logger.info("destFiles=[{}]", Joiner.on(", ").join(destFiles));
        logger.info("srcFiles=[{}]", Joiner.on(", ").join(srcFiles));

        for (String fileName : srcFiles) {
            String newFileName = fileName;
            if (destFiles.contains(fileName)) {
                newFileName = String.format("%s_%s", fileName, UUID.randomUUID().toString());
            }

            hdfsClient.moveFile(Paths.get(src, fileName).toString(), Paths.get(dest, newFileName).toString());
            destFiles.add(newFileName);
        }
    }

    /**
     * Makes dir snapshottable when needed, then snapshots it under the base name, or under
     * base-<current millis> when the base is taken. It retries at most 233 times while the name
     * still clashes and throws if none is free. Existing names are read once before the loop. The
     * returned name is used by doLoad in the .snapshot path.
     */
    private String createUniqueSnapshot(String newBasicSnapshotName, String dir) throws Exception {
        if (!hdfsClient.isSnapshottable(dir)) {
            allowSnapshottable(dir);
        }

        // try to find an unconflict name
        List<String> existingSnapshotNames = hdfsClient.listSnapshots(dir);
        String snapshotName = newBasicSnapshotName;
        int retryTimes = 0;
        while (retryTimes < 233 && existingSnapshotNames.contains(snapshotName)) {
            snapshotName = newBasicSnapshotName + "-" + System.currentTimeMillis();
            retryTimes += 1;
        }
        if (existingSnapshotNames.contains(snapshotName)) {
            String errMsg =
                    "after tried many times, still can not find a un-conflict snapshot name, dir="
                            + dir
                            + ", newBasicSnapshotName="
                            + newBasicSnapshotName;
            logger.error(errMsg);
            throw new Exception(errMsg);
        }
        hdfsClient.createSnapshot(dir, snapshotName);

        return snapshotName;
    }

    /**
     * Runs DFSAdmin allowSnapshot as a proxy user that impersonates the configured HDFS proxy
     * super user, or hdfs when none is configured, with the process login user as the real user.
     */
    private void allowSnapshottable(String path) throws IOException, InterruptedException {
        logger.info("allowSnapshottable, path={}", path);
        String superUser = "hdfs";
        if (globalConfigInfo.getHdfsProxySuperUser() != null) {
            superUser = globalConfigInfo.getHdfsProxySuperUser();
        }
        UserGroupInformation.createProxyUser(superUser, UserGroupInformation.getLoginUser())
                .doAs(
                        (PrivilegedExceptionAction<Void>)
                                () -> {
                                    DFSAdmin dfsAdmin = new DFSAdmin();
                                    dfsAdmin.allowSnapshot(new String[]{"-allowSnapshot", path});
                                    dfsAdmin.close();
                                    return null;
                                });
    }
}
