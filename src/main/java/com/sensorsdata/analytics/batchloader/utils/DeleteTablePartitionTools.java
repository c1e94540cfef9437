/*
 * Command-line tool that removes a range of day partitions from a project's PARQUET physical
 * table. main reads the project name and an inclusive start and end from the last three arguments.
 * runDeletion then runs initClients, loadDeleteTable and deletePartitionsInRange in that order,
 * mapping each step's failure to its own exit code. Each step fills instance fields that the later
 * steps read: configs, HDFS and Impala clients, and the target table. For each partition directory
 * in range, the tool drops the Impala partition if Impala has it registered. It then removes HDFS
 * snapshots and moves the directory into a new deletion directory instead of deleting it.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.utils.EventPartitionTool;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventPartitionInfo;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTablePartitionTools {

    static {
        // Static initialisers run in textual order, so this block configures log4j from
        // LOG4J_PROPERTIES_FILE before the logger field below is created. When the variable is
        // unset, the default logging setup stays.
        String log4jFile = System.getenv("LOG4J_PROPERTIES_FILE");
        if (log4jFile != null) {
            PropertyConfigurator.configure(log4jFile);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(DeleteTablePartitionTools.class);

    private LoaderImpalaClient impalaClient;

    private HDFSClient hdfsClient;

    private GlobalConfigInfo globalConfigInfo;

    private BatchLoaderConfigInfo batchLoaderConfigInfo;

    /**
     * Filled by loadDeleteTable and read by deletePartitionsInRange; runDeletion returns early
     * when loading fails, so it is never read unset there.
     */
    private PhysicalTableBean deleteTable;

    private DeleteTablePartitionTools() {
    }

    /**
     * The ZooKeeper client is closed in the finally block whether the reads succeed or fail. A
     * ZooKeeper, interrupt or I/O failure is logged and rethrown, and runDeletion turns it into
     * exit code -1. The Impala client is built only after every read succeeds, because
     * impalaConfig is assigned inside the try.
     */
    private void initClients() throws Exception {
        MetaConnectionPool.init();

        ZookeeperClient zkClient = null;
        HiveConfigInfo impalaConfig;
        try {
            zkClient = new ZookeeperClient();
            globalConfigInfo = zkClient.getGlobalConfigInfo();
            batchLoaderConfigInfo = zkClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
            DateTimeUtil.setDefaultTimeZone(globalConfigInfo);
            impalaConfig = zkClient.getImpalaInfoAsHiveConfig();
            KerberosUtils.autoLogin();
        } catch (KeeperException | InterruptedException | IOException e) {
            logger.error("read from zookeeper fail", e);
            throw e;
        } finally {
            if (zkClient != null) {
                zkClient.close();
            }
        }

        hdfsClient = new HDFSClient();
        impalaClient = new LoaderImpalaClient(impalaConfig.getHiveUrlList(),
                impalaConfig.getHiveUser(),
                impalaConfig.getHivePassword());
    }

    private void loadDeleteTable(String projectName) throws SQLException {
        ProjectBean project = new ProjectDao().getProjectByName(projectName);
        PhysicalTableDao physicalTableDao = new PhysicalTableDao();
        deleteTable = physicalTableDao.getPhysicalTableByProjectId(project.getId(), "PARQUET", null, 0);
    }

    private void deletePartitionsInRange(int start, int end) throws Exception {
        logger.info("start to delete from day: [{}] to day [{}]", start, end);
        String baseDir = deleteTable.getHdfsPath();
        // For example, table t1 with start 20, end 25 and a current time of 1234 ms gives
        // "deletion_tt1_s20_e25_time1234"; the time suffix makes each run's directory distinct.
        String deletionSubdir = String.format("deletion_t%s_s%d_e%d_time%d",
                deleteTable.getTableName(), start, end, System.currentTimeMillis());
        String deletionDir = Paths.get(BatchLoaderConstants.RUNTIME_DELETION_DIR, deletionSubdir).toString();
        // The registered partitions are read from Impala before the base directory is checked, so
        // Impala is queried even when there is nothing on HDFS to delete.
        HashMap<ImmutablePair<Integer, Integer>, String> partLocationMap =
                EventPartitionInfo.getPartitionLocationMap(impalaClient, deleteTable.getDb(),
                        deleteTable.getTableName());
        if (!hdfsClient.exists(baseDir)) {
            logger.warn("base dir not found: {}", baseDir);
            return;
        }

        // The layout walked is two levels deep: base path, then one directory level, then
        // partition directories. EventPartitionTool.parse turns a partition path into a (day,
        // bucket) pair, or null for a name it cannot read, which is logged and skipped.
        List<String> leveledDirs = hdfsClient.listDirectoriesInPath(baseDir);
        for (String leveledDir : leveledDirs) {
            List<String> partitionDirs = hdfsClient.listDirectoriesInPath(leveledDir);
            for (String partitionDir : partitionDirs) {
                ImmutablePair<Integer, Integer> dayAndBucket =
                        EventPartitionTool.parse(partitionDir);
                if (null == dayAndBucket) {
                    logger.error("bad partition dir for path: {}", partitionDir);
                    continue;
                }
                // Both ends are inclusive: with start 20 and end 25, days 20 through 25 are
                // processed and day 26 is skipped.
                if (dayAndBucket.getLeft() < start ||
                        dayAndBucket.getLeft() > end) {
                    continue;
                }
                logger.info("begin delete ros data, table={}, partition={}, path={}",
                        deleteTable.getTableName(), dayAndBucket.toString(), partitionDir);

                // The partition is dropped in Impala only if the table has it registered; the
                // directory is moved in both cases, so unregistered data is cleaned up too.
                if (partLocationMap.containsKey(dayAndBucket)) {
                    List<String> sqlList = new ArrayList<>();
                    sqlList.add(String.format("USE %s", deleteTable.getDb()));
                    sqlList.add(String.format("ALTER TABLE %s DROP PARTITION %s",
                            deleteTable.getTableName(), EventPartitionTool.genSqlSpec(dayAndBucket)));
                    impalaClient.loaderExecuteSqlList(sqlList);
                } else {
                    logger.warn("partition dir not added to table, no need to drop partition.");
                }

                // A fresh HdfsUtil is given both configs for every partition before its snapshot
                // removal runs.
                HdfsUtil hdfsUtil = new HdfsUtil();
                hdfsUtil.setGlobalConfigInfo(globalConfigInfo);
                hdfsUtil.setBatchLoaderConfigInfo(batchLoaderConfigInfo);

                // Snapshot removal, creation of the day directory and the move are passed to
                // WithRetry.call as one block, with 3, 3000L and a message naming the path.
                // mkdirIfNotExist lets the block run again when the day directory already exists.
                WithRetry.call(3, 3000L,
                        "directory cleaning. get rid of snapshot and move it, path=" + partitionDir,
                        () -> {
                            hdfsUtil.getRidOfSnapshotsRecursive(hdfsClient, partitionDir);
                            String deletionDayDir = Paths.get(deletionDir,
                                    String.valueOf(dayAndBucket.getLeft())).toString();
                            hdfsClient.mkdirIfNotExist(deletionDayDir);
                            hdfsClient.chmod777(deletionDayDir);

                            // The target is deletionDir/day/bucket. For example, partition (20, 3)
                            // moves to …/deletion_tt1_s20_e25_time1234/20/3. The day directory is
                            // created and made world-writable first so that the move has a parent
                            // to land in.
                            hdfsClient.move(partitionDir,
                                    Paths.get(deletionDir,
                                            String.valueOf(dayAndBucket.getLeft()),
                                            String.valueOf(dayAndBucket.getRight()))
                                            .toString());
                        });
            }
        }
    }

    /**
     * Exit codes: 0 success, -1 client setup failed, 2 table lookup failed with SQLException, -3
     * partition deletion failed.
     */
    private int runDeletion(String projectName, int start, int end) {
        try {
            initClients();
        } catch (Exception e) {
            logger.error("initialize delete tools failed.", e);
            return -1;
        }

        try {
            loadDeleteTable(projectName);
        } catch (SQLException e) {
            logger.error("get table failed.", e);
            return 2;
        }

        logger.info("to table table name: {}", deleteTable.getTableName());

        try {
            deletePartitionsInRange(start, end);
        } catch (Exception e) {
            logger.error("do delete table partition failed.", e);
            return -3;
        }

        return 0;
    }

    public static void main(String[] args) throws Exception {
        // The last three arguments are project, start and end, so any earlier arguments are
        // ignored. Fewer than three throws ArrayIndexOutOfBoundsException, and a non-integer bound
        // throws NumberFormatException before any work begins.
        String project = args[args.length - 3];
        int start = Integer.parseInt(args[args.length - 2]);
        int end = Integer.parseInt(args[args.length - 1]);
        logger.info("start to delete table partitions, project: {}, from [{}] to [{}]", project, start, end);
        DeleteTablePartitionTools tools = new DeleteTablePartitionTools();
        int exitCode = tools.runDeletion(project, start, end);
        if (exitCode != 0) {
            logger.error("delete table partition failed.");
        }
        // The process exit status is runDeletion's code, including 0 on success.
        System.exit(exitCode);
    }
}
