/*
 * Runs a periodic cleanup loop for the loader's HDFS output and metadata tables. Unless the
 * cluster is simplified, each round moves fully loaded importer and Kafka consumer outputs into
 * "Outdated" directories and deletes them after a retention period. It also deletes Parquet
 * converter outputs marked load_done and drops MOVEDOUT Kudu physical tables through a logged
 * command transaction. Every round then trims the Kafka progress and txn log tables. The static
 * `init` must run first, because it sets the partition count and retention days shared by all
 * instances.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.utils.KafkaConsumerOutputPathParser;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.dbutils.QueryRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoaderCleaner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(LoaderCleaner.class);

    /**
     * Stays 0 until `init` runs; with 0, `deleteOldKafkaProgress` deletes nothing.
     */
    private static int kafkaPartitionCount = 0;

    // 已经导入impala的output数据保留的时间，默认7天
    private static long outdatedDataPreservedDay = 7;

    /**
     * 初始化提供必要的运行参数
     * 
     * @param kafkaPartitionCount
     */
    public static void init(int kafkaPartitionCount, BatchLoaderConfigInfo batchLoaderConfigInfo) {
        // Static fields, so a later `init` call changes the settings for every instance.
        LoaderCleaner.kafkaPartitionCount = kafkaPartitionCount;
        LoaderCleaner.outdatedDataPreservedDay = batchLoaderConfigInfo.getOutdatedDataPreservedDay();
        logger.info("LoaderCleaner init, kafkaPartitionCount={}", LoaderCleaner.kafkaPartitionCount);
    }

    /**
     * 删除过期的表
     * @param dao
     * @throws Exception
     */
    public static void deleteMovedoutTables(PhysicalTableDao dao, int preservedNum, long preservedTimeMillis) throws Exception {
        // One timestamp is taken for the whole pass, so all tables are aged against the same
        // instant.
        long nowTimestamp = System.currentTimeMillis();
        // Step1: 按 table 分类
        List<PhysicalTableBean> beans = dao.getPhysicalTablesByFormatAndStatus("KUDU", "MOVEDOUT");
        // A TreeMap handles logical tables in ascending id order.
        Map<Integer, List<PhysicalTableBean>> tables = new TreeMap<>();
        for (PhysicalTableBean bean : beans) {
            if (!tables.containsKey(bean.getLogicalTableId())) {
                tables.put(bean.getLogicalTableId(), new ArrayList<>());
            }
            tables.get(bean.getLogicalTableId()).add(bean);
        }

        for (Map.Entry<Integer, List<PhysicalTableBean>> entry : tables.entrySet()) {
            Integer tableId = entry.getKey();
            List<PhysicalTableBean> entryBeans = tables.get(tableId);
            if (null == tableId || null == entryBeans){
                continue;
            }
            // Sorts oldest first by create time; a null time counts as the epoch, so such tables
            // sort as the oldest.
            entryBeans.sort((obj1, obj2) -> {
                Date date1 = obj1.getCreateTime();
                Date date2 = obj2.getCreateTime();
                date1 = (date1 == null) ? new Date(0) : date1;
                date2= (date2 == null) ? new Date(0) : date2;
                return date1.compareTo(date2);
            });
            List<PhysicalTableBean> toDelete = new ArrayList<>();
            // 分片按时间正序排序
            int end = entryBeans.size() - 1 - preservedNum;
            for (int i = 0; i <= end; i++) {
                PhysicalTableBean bean = entryBeans.get(i);
                // A candidate is dropped when no reader references it, or when it is older than
                // the preserved time, even if readers still hold it.
                if (bean.getReaderRefcnt() == 0 || nowTimestamp - bean.getCreateTime().getTime() > preservedTimeMillis) {
                    toDelete.add(bean);
                }
            }
            dropMovedOutTables(tableId, toDelete);
        }
    }

    private static void dropMovedOutTables(Integer tableId, List<PhysicalTableBean> tablesToDrop) throws Exception {
        // An empty list returns before any transaction or log entry is created.
        if (tablesToDrop.isEmpty()) {
            return;
        }
        // Each table gets three commands in order: mark it internal, drop it in Impala, then
        // delete its metadata row. Each command is paired with a check of its end state. The
        // metadata row goes last, so it stays while the Impala table still exists.
        CmdBuilder cmdBuilder = new CmdBuilder();
        cmdBuilder.newList();
        for (PhysicalTableBean bean : tablesToDrop) {
            cmdBuilder.newCmd();
            cmdBuilder.desc("make table internal");
            cmdBuilder.op("impala_sql", "ALTER TABLE " + bean.getTableName() + " SET TBLPROPERTIES('EXTERNAL'='FALSE')");
            cmdBuilder.chk("impala_table_not_external", bean.getTableName());
            cmdBuilder.doneCmd();

            cmdBuilder.newCmd();
            cmdBuilder.desc("drop table");
            cmdBuilder.op("impala_sql", "DROP TABLE " + bean.getTableName());
            cmdBuilder.chk("impala_table_not_exist", bean.getTableName());
            cmdBuilder.doneCmd();

            cmdBuilder.newCmd();
            cmdBuilder.desc("drop table meta");
            cmdBuilder.op("mysql_sql", "DELETE FROM physical_table_define WHERE id = " + bean.getId());
            cmdBuilder.chk("mysql_sql_has_no_result",
                    "SELECT id FROM physical_table_define WHERE id = " + bean.getId());
            cmdBuilder.doneCmd();
        }
        cmdBuilder.doneList();

        // All commands for one logical table run as a single logged transaction, whose name
        // carries the logical id.
        TxnRunner.writeLogAndRun(new LoaderTxnLogDao(), FunctionContext.newInstance(),
                "delete_movedout_tables,logicalId=" + tableId, cmdBuilder.getList());
    }

    @Override
    public void run() {
        PhysicalTableDao physicalTableDao = new PhysicalTableDao();
        // Reads config from `LoaderDaemon.instance`, which must be set up before this thread
        // starts.
        BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();
        while (!Terminator.isShutdownBegan()) {
            try {
                // On a simplified cluster, the HDFS and table cleanup is skipped, but the metadata
                // trimming below still runs.
                if (!globalConfigInfo.getSimplifiedCluster()) {
                    // An exception in any step skips the remaining steps for this round; it is
                    // logged in the catch.
                    moveOutdatedImporterOutputs();

                    cleanKafkaConsumerOutput();

                    deleteLoadedParquetConverterOutput();

                    deleteMovedoutTables(physicalTableDao, batchLoaderConfigInfo.getMovedOutTablesPreservedNum(), batchLoaderConfigInfo.getMovedOutTablesPreservedTimeMs());
                }

                deleteOldKafkaProgress();

                deleteOldTxnLogs();
                
            } catch (Exception e) {
                logger.error("cleaner on loop failed.", e);
            } finally {
                // Waits up to 300 seconds between rounds, even after a failure, checking for
                // shutdown every second.
                for (int i = 0; i < 300; i++) {
                    Timer.sleepSec(1);
                    if (Terminator.isShutdownBegan()) {
                        break;
                    }
                }
            }
        }
    }

    // 清理已经导入到Impala的HDFSImporter Output
    private void moveOutdatedImporterOutputs() throws Exception {
        HDFSClient hdfsClient = new HDFSClient();
        String src = EnvConfig.SA_HDFS_ROOT + "/runtime/HDFSImporter";
        String dst = EnvConfig.SA_HDFS_ROOT + "/runtime/HDFSImporterOutdated";

        // The source and destination directories are created and opened with chmod 777 when
        // missing, so the listing and move below have a place to work.
        if(!hdfsClient.exists(src)){
            hdfsClient.mkdirIfNotExist(src, 3);
            hdfsClient.chmod777(src);
        }

        if(!hdfsClient.exists(dst)){
            hdfsClient.mkdirIfNotExist(dst, 3);
            hdfsClient.chmod777(dst);
        }

        List<String> hdfsImporterOutputs = hdfsClient.listDirectoriesInPath(src);

        // 检查哪些output已经导完
        for (String path : hdfsImporterOutputs) {
            // Only fully loaded outputs move. Each keeps its directory name under the outdated
            // root.
            if (isImporterOutputLoaded(hdfsClient, path)) {
                String dirname = Paths.get(path).getFileName().toString();
                String target = Paths.get(dst, dirname).toString();
                logger.info("move outdated hdfs importer output, from={}, to={}", path, target);
                hdfsClient.move(path, target);
            }
        }

        // 删除已经导入到Impala的 HDFSImporter Output
        deleteOutdatedDirectories(hdfsClient, dst);
    }

    private void deleteOutdatedDirectories(HDFSClient hdfsClient, String dst) throws IOException {
        // The retention time in ms. For the default 7 days: 7*24*60*60*1000 = 604,800,000.
        long preservedTimeStamp = outdatedDataPreservedDay * 24 * 60 * 60 * 1000;
        long nowTimeStamp = System.currentTimeMillis();
        List<String> olds = hdfsClient.listDirectoriesInPath(dst);
        for (String old : olds) {
            // A directory whose modify time is at or before the cutoff is force-deleted, contents
            // included.
            if (hdfsClient.getModifyTime(old) <= (nowTimeStamp - preservedTimeStamp)) {
                logger.info("delete outdated directory: {}", old);
                hdfsClient.deleteDirectoryForce(old);
            }
        }
    }

    /**
     * Deletes every given path with no age or content check.
     */
    private void deleteAssignedDirectories(HDFSClient hdfsClient, Set<String> dsts) throws IOException {
        for (String dst : dsts) {
            logger.info("delete the assigned directory: {}", dst);
            hdfsClient.deleteDirectoryForce(dst);
        }
    }

    // 判断Importer的Output目录是否已经导入到Impala，
    // 判断方法: 检查该目录下每个sessionId/data/%dt%/are%/event_load_done 和 profile_processor_done文件是否都存在
    private boolean isImporterOutputLoaded(HDFSClient hdfsClient, String path) throws IOException {
        // 检查 sessionId/_SUCCESS, sessionId/data/ 是否都存在，是否已经可以确定后续文件都是完整的
        String _SUCCESS = Paths.get(path, "_SUCCESS").toString();
        String data = Paths.get(path, "data").toString();
        // Without both `_SUCCESS` and `data`, the output counts as not loaded.
        if (!hdfsClient.exists(_SUCCESS) || !hdfsClient.exists(data)) {
            return false;
        }

        // 检查 sessionId/data/%dt%/are%/event_load_done 和 profile_processor_done文件是否都存在
        List<String> dtPaths = hdfsClient.listDirectoriesInPath(data);
        for (String dtPath : dtPaths) {
            String eventDir = Paths.get(dtPath, "event").toString();
            String event_load_done = Paths.get(dtPath, "event_load_done").toString();
            String profileDir = Paths.get(dtPath, "profile").toString();
            String profile_processor_done = Paths.get(dtPath, "profile_processor_done").toString();
            // A dt directory blocks the move only when it has an event directory without
            // `event_load_done`, or a profile directory without `profile_processor_done`. A dt
            // directory with neither subdirectory passes, and an empty `data` directory makes the
            // whole output count as loaded.
            if ((hdfsClient.exists(eventDir) && !hdfsClient.exists(event_load_done))
                    || (hdfsClient.exists(profileDir) && !hdfsClient.exists(profile_processor_done))) {
                return false;
            }
        }

        return true;
    }

    // 清理已经导入到Impala cluster的 Parquet Converter Output数据
    private void deleteLoadedParquetConverterOutput() throws IOException {
        HDFSClient hdfsClient = new HDFSClient();
        // With no converter root, there is nothing to clean.
        if (!hdfsClient.exists(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER)) {
            return;
        }

        List<String> outputs = hdfsClient.listDirectoriesInPath(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER);
        // Candidates are collected first and deleted afterwards, so the listing is not changed
        // while it is scanned.
        List<String> deletePathList = new ArrayList<>();
        for (String output : outputs) {
            if (hdfsClient.exists(Paths.get(output, "load_done").toString())) {
                deletePathList.add(output);
            }
        }

        for (String path : deletePathList) {
            logger.info("will delete parquet converter loaded output, path={}", path);
            hdfsClient.deleteDirectoryForce(path);
        }
    }

    // 如果 SESSION_DONE 目录已经导入到cluster(LOAD_DONE文件存在)
    // 则需要对其做一些清理工作
    private void cleanKafkaConsumerOutput() throws Exception {
        HDFSClient hdfsClient = new HDFSClient();
        String outdatedPath = EnvConfig.SA_HDFS_ROOT + "/runtime/KafkaConsumerOutdated";

        if (!hdfsClient.exists(outdatedPath)) {
            hdfsClient.mkdirIfNotExist(outdatedPath);
            hdfsClient.chmod777(outdatedPath);
        }

        KafkaConsumerOutputPathParser pathParser = new KafkaConsumerOutputPathParser(hdfsClient);
        // 将已导入到Impala集群的移动到 Outdated目录
        for (String loadedPath : pathParser.getLoadDoneSessionPaths()) {
            logger.info("move out kafka consumer loaded done output path, path={}", loadedPath);
            // Each loaded session is moved into `outdatedPath`, where it waits for the
            // retention-based deletion below.
            hdfsClient.move(loadedPath, outdatedPath);
        }
        // 删除已导入Impala集群的保存一段时间后的 KafkaConsumer Output
        deleteOutdatedDirectories(hdfsClient, outdatedPath);
        // 删除过期的事务目录
        deleteAssignedDirectories(hdfsClient, pathParser.getEmptySessionPaths());
        deleteAssignedDirectories(hdfsClient, pathParser.getExpiredSessionPaths());
    }

    // 避免中间状态记录太多，定期把太老的删除
    private void deleteOldKafkaProgress() {
        QueryRunner queryRunner = new QueryRunner(MetaConnectionPool.getDataSource());
        // 按kafka分区删除旧的进度记录，每个分区保留最新的300条
        for (int partId = 0; partId < kafkaPartitionCount; partId++) {
            try {
                String sql = "DELETE FROM batch_loader_kafka_progress WHERE kafka_partition_id="
                        + partId + " AND id NOT IN ("
                        + "SELECT id FROM (SELECT * FROM batch_loader_kafka_progress WHERE kafka_partition_id="
                        + partId + " ORDER BY id DESC LIMIT 300) AS x" + ")";
                logger.debug("will delete too old progress info, partitionId={}, sql=[{}]", partId, sql);
                int cnt = queryRunner.update(sql);
                logger.debug("deleted batch loader kafka progress cnt={}", cnt);
            } catch (SQLException e) {
                logger.error("fail to delete too old batch_loader_kafka_progress record. partitionId={}", partId, e);
            }
        }
    }

    // 删除太老的impala txn记录
    private void deleteOldTxnLogs() {
        QueryRunner queryRunner = new QueryRunner(MetaConnectionPool.getDataSource());
        try {
            // Deletes only finished rows outside the 300 newest ids. The 300 count unfinished rows
            // as well, and unfinished rows are never deleted.
            String sql = "DELETE FROM loader_txn_log WHERE is_finished = 1 AND id NOT IN ("
                    + "SELECT id FROM (SELECT id FROM loader_txn_log ORDER BY id DESC LIMIT 300) AS x" + ")";
            logger.debug("will delete too old loader_txn_log record, sql=[{}]", sql);
            int cnt = queryRunner.update(sql);
            logger.debug("deleted too old loader_txn_log record, count={}", cnt);
        } catch (SQLException e) {
            logger.error("fail to delete too old loader_txn_log record", e);
        }
    }
}
