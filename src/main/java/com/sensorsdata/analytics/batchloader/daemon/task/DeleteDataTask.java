/*
 * Removes a project's event data for an inclusive range of day ids, keeping a copy of the Parquet
 * data. run() finds the project's event logical table and its physical tables, then logs a plan
 * that only carries comment text through TxnRunner. Next it handles each qualifying physical table
 * by its format: Kudu rows are deleted with SQL, and Parquet partition and merger directories in
 * the range are moved under a per-run deletion directory instead of being erased. After that it
 * removes the day-level partition metadata and marks the task DONE, while any exception inside the
 * main block marks it FAIL and is rethrown. If the setters are not called before run(), both
 * bounds stay 0 and only day 0 is covered.
 */
package com.sensorsdata.analytics.batchloader.daemon.task;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.utils.EventPartitionTool;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventPartitionInfo;
import com.sensorsdata.analytics.batchloader.utils.HdfsUtil;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.scopecall.WithRetry;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class DeleteDataTask extends DeletionTask {
    private static final Logger logger = LoggerFactory.getLogger(DeleteDataTask.class);

    /**
     * Inclusive lower bound, compared with the Kudu day column, with day ids parsed from directory
     * names and with the metadata loop counter.
     */
    private long startDayId;
    /**
     * Inclusive upper bound; if it is below startDayId, no directory matches and the metadata loop
     * does not run.
     */
    private long endDayId;

    public DeleteDataTask(int projectId) {
        super(projectId);
    }

    public void setStartDayId(long dayId) {
        this.startDayId = dayId;
    }

    public void setEndDayId(long dayId) {
        this.endDayId = dayId;
    }

    @Override
    public void run() throws Exception {

        // This line and the client and DAO creation below sit outside the try block, so an
        // exception here skips the FAIL phase update in the catch.
        final GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();

        // The current time makes the name unique for each run; for example, project 3 with days
        // 17000..17002 gives deletion_p3_s17000_e17002_time<millis>, and moved Parquet data ends
        // up under this directory.
        String dirName = String.format("deletion_p%d_s%d_e%d_time%d",
                projectId, startDayId, endDayId, System.currentTimeMillis());
        String deletionPath = Paths.get(BatchLoaderConstants.RUNTIME_DELETION_DIR, dirName).toString();

        // Progress text goes to the task's queue at every stage, starting before any lookup.
        getMsgQ().add("request accepted. begin deletion. task=" + this.toString());

        MetaClient metaClient = MetaClient.createNoThrow();
        TableDao tableDao = new TableDao();
        PhysicalTableDao physicalTableDao = new PhysicalTableDao();

        try {

            // The inline marker says type 0 is the event logical table.
            TableBean logicalTable =
                    tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0 /* EVENT */);

            // A missing logical table, or an empty physical table list below, is thrown inside the
            // try, so it reaches the catch, which records FAIL and wraps the message a second
            // time.
            if (null == logicalTable) {
                String errorMsg = String.format(
                        "fail to do deletion. tables not ready for projectId=%d, eventLogicalTable=%s",
                        getProjectId(), ObjectUtils.identityToString(null));

                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            List<PhysicalTableBean> physicalTables =
                    physicalTableDao.getPhysicalTablesOfLogicalTableId(logicalTable.getId());

            if (physicalTables.size() == 0) {
                String errorMsg = String.format(
                        "fail to do deletion. physical tables size=0, projectId=%d, eventLogicalTable=%s"
                        , getProjectId(), ObjectUtils.identityToString(logicalTable));

                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            // Because && binds tighter than ||, this keeps every PARQUET table, plus KUDU tables
            // whose wosStatus is non-null and not MOVEDOUT; tables with a null format are dropped.
            List<PhysicalTableBean> targetTables = physicalTables.stream().filter(bean ->
                    null != bean.getTableFormat() &&
                            (bean.getTableFormat().equals("PARQUET") ||
                                    bean.getTableFormat().equals("KUDU") &&
                                            bean.getWosStatus() != null &&
                                            !bean.getWosStatus().equals("MOVEDOUT"))
            ).collect(Collectors.toList());

            // The plan is one list holding one command of op "comments", whose text names the
            // project, this task and the kept tables.
            CmdBuilder planBuilder = new CmdBuilder();

            planBuilder.newList();
            planBuilder.newCmd();
            planBuilder.desc("comments");
            planBuilder.op(
                    "comments",
                    Joiner.on("\n").join(
                            "data_deletion",
                            "projectId=" + getProjectId(),
                            "deletionTask=" + this.toString(),
                            "targetTables=[" + Joiner.on(",\n").join(
                                    targetTables.stream().map(PhysicalTableBean::toString).collect(Collectors.toList())
                            ) + "]"));

            planBuilder.chk("false");
            planBuilder.doneCmd();
            planBuilder.doneList();

            // Runs before any table is modified, so if it throws, nothing has been deleted yet.
            TxnRunner.writeLogAndRun(new LoaderTxnLogDao(),
                    FunctionContext.newInstance(),
                    "data_deletion,projectId=" + getProjectId(), planBuilder.getList());

            for (PhysicalTableBean targetTable : targetTables) {
                switch (targetTable.getTableFormat()) {
                    case "KUDU":
                        ArrayList<String> stms = new ArrayList<>();
                        // USE selects the table's database because the DELETE names only the
                        // table; the bounds are inlined and inclusive, so 17000 and 17002 give
                        // WHERE 17000 <= day AND day <= 17002.
                        stms.add(String.format("USE %s", targetTable.getDb()));
                        stms.add(String.format("DELETE FROM %s WHERE %d <= day AND day <= %d",
                                targetTable.getTableName(), startDayId, endDayId));

                        getMsgQ().add("delete data from kudu table, tableName=" + targetTable.getTableName());
                        SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlList(stms);


                        // On a non-simplified cluster, once the Kudu rows are deleted, this
                        // table's converter day directories for the same range are also moved
                        // aside.
                        if (!globalConfigInfo.getSimplifiedCluster()) {
                            // also move the parquet converter's temporary day directories to trash

                            HDFSClient hdfsClient = new HDFSClient();
                            // The shared deletion directory is created here, although Kudu day
                            // directories are moved into the converter's own trash directory and
                            // not under deletionPath.
                            hdfsClient.mkdirIfNotExist(BatchLoaderConstants.RUNTIME_DELETION_DIR);
                            hdfsClient.mkdirIfNotExist(deletionPath);

                            // path of parquet_converter
                            final String convertPath = Paths.get(
                                    BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, targetTable.getTableName()
                            ).toString();

                            if (hdfsClient.exists(convertPath)) {

                                final String dataDir = Paths.get(convertPath, "data").toString();
                                final String manifest = Paths.get(convertPath, "manifest").toString();
                                final String trashDir = Paths.get(convertPath, "trash").toString();

                                if (hdfsClient.exists(dataDir)) {
                                    // A data directory with no manifest is left untouched;
                                    // continue goes to the next target table, so none of this
                                    // table's day directories are moved.
                                    if (!hdfsClient.exists(manifest)) {
                                        logger.warn("in data deletion work, but parquet converter manifest file missing, task={}, path={}",
                                                this.toString(), manifest);
                                        continue;
                                    }


                                    List<String> dayPaths = hdfsClient.listDirectoriesInPath(dataDir);
                                    for (String dayPath : dayPaths) {
                                        // A name that does not parse as a day gives null and is
                                        // skipped with a warning.
                                        Integer dayId = EventPartitionTool.parseDayDir(dayPath);
                                        if (null == dayId) {
                                            logger.warn("bad dir in parquet converter output, path={}", dayPath);
                                            continue;
                                        }

                                        if (dayId >= startDayId && dayId <= endDayId) {
                                            hdfsClient.mkdirIfNotExist(trashDir);
                                            // The target is <convertPath>/trash/<dayId>, so day
                                            // 17001 goes to trash/17001; the trash directory is
                                            // created only when a day in the range is found.
                                            String trashDayPath = Paths.get(trashDir, String.valueOf(dayId)).toString();
                                            getMsgQ().add("move temporary files, from=" + dayPath + ", trashDir=" + trashDayPath);
                                            hdfsClient.rename(dayPath, trashDayPath);
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    case "PARQUET":

                        HDFSClient hdfsClient = new HDFSClient();
                        // The keys are the (day, event_bucket) pairs of partitions the table has
                        // registered; moveRosPartitions uses them to decide whether to issue a
                        // DROP PARTITION.
                        HashMap<ImmutablePair<Integer, Integer>, String> targetTablePartitionLocationMap =
                                EventPartitionInfo.getPartitionLocationMap(SharedImpalaClient.getLoaderHiveClient(), targetTable.getDb(), targetTable.getTableName());

                        // Merger output under <hdfsPath>/.merged is moved first, then the
                        // partition directories under hdfsPath itself.
                        String dataDir = targetTable.getHdfsPath();

                        // 首先检查 merger 临时目录是否有删除目标
                        moveMergerOutput(hdfsClient, deletionPath,
                                Paths.get(targetTable.getHdfsPath(), ".merged").toString());

                        moveRosPartitions(hdfsClient, deletionPath, targetTable,
                                targetTablePartitionLocationMap, dataDir);

                        break;

                    // An unknown format is only reported as a warning, so the task keeps going and
                    // can still finish DONE.
                    default:
                        logger.warn("unsupported format, tableName={}, formatName={}",
                                targetTable.getTableName(), targetTable.getTableFormat());
                        getMsgQ().add("[warn] unsupported format, tableName=" + targetTable.getTableName()
                                + ", formatName=" + targetTable.getTableFormat());
                        break;
                }
            }

            // delete metadata
            for (long dayId = startDayId; dayId <= endDayId; ++dayId) {
                // Called once for each day id, so 17000..17002 makes three calls, whether or not
                // any data directory existed for that day; the row count is used only for verbose
                // logging.
                int affectedRows = metaClient.deletePartitionByTableIdDayIdCluster(logicalTable.getId(), dayId);
                if (LoaderDaemon.verboseLogOn) {
                    getMsgQ().add("delete metadata.");
                    logger.debug("delete table_partition, logicalId={}, dayId={}, affectedRows={}",
                            logicalTable.getId(), dayId, affectedRows);
                }
            }

            // Reached only when every table step and metadata step has finished without an
            // exception.
            DeletionRequestManager.updatePhase(this, DELETION_PHASE.DONE);
            logger.info("deletion finish, task={}, ros preserved path={}", this.toString(), deletionPath);
            getMsgQ().add(
                    String.format("deletion finished successfully. task=%s. "
                                    + "1 hour ago history data preserved, path=[%s], delete it manually to free disk space.",
                            this.toString(), deletionPath));

        } catch (Exception e) {
            // Every failure is logged, queued and recorded as FAIL before the rethrow; the new
            // exception keeps only the original's toString text, not the original as its cause.
            logger.error("fail to do deletion, task={}", this.toString(), e);
            getMsgQ().add(String.format("fail to do deletion, task=%s, exception=%s", this.toString(), e.toString()));
            DeletionRequestManager.updatePhase(this, DELETION_PHASE.FAIL);
            String errorMsg = String.format("fail to do deletion, task=%s, exception=%s", this.toString(), e.toString());
            throw new Exception(errorMsg);
        }
    }

    /**
     * Walks dataDir two levels deep: each subdirectory is listed, and each of its subdirectories
     * is parsed as a (day, event_bucket) partition. For a partition whose day is in range, it
     * drops the partition from the table if the map lists it, then removes snapshots and moves the
     * directory to <deletionPath>/<day>/<bucket>; for example, day 17001 bucket 4 goes to
     * .../17001/4. If dataDir is missing, nothing happens.
     */
    private void moveRosPartitions(HDFSClient hdfsClient, String deletionPath,
                                   PhysicalTableBean deleteTable,
                                   HashMap<ImmutablePair<Integer, Integer>, String> eventPartitionLocationMap,
                                   String dataDir) throws Exception {
        if (hdfsClient.exists(dataDir)) {
            List<String> eventTablePaths = hdfsClient.listDirectoriesInPath(dataDir);
            for (String path : eventTablePaths) {
                List<String> partitionPaths = hdfsClient.listDirectoriesInPath(path);
                for (String partitionPath : partitionPaths) {
                    // A directory that does not parse is logged as an error and skipped, and the
                    // loop goes on.
                    ImmutablePair<Integer, Integer> pairAttr = EventPartitionTool.parse(partitionPath);
                    if (null == pairAttr) {
                        String errorMsg = String.format("bad partition dir of parquet converter, path=%s, targetTable=%s, projectId=%d",
                                partitionPath, deleteTable.getTableName(), getProjectId());
                        logger.error(errorMsg);
                        continue;
                    }
                    if (pairAttr.getLeft() >= startDayId && pairAttr.getLeft() <= endDayId) {
                        logger.debug("begin delete ros data, table={}, partition={}, path={}",
                                deleteTable.getTableName(), pairAttr.toString(), partitionPath);

                        getMsgQ().add(String.format("move data files, partition=(day=%d, event_bucket=%d), directory=%s",
                                pairAttr.getLeft(), pairAttr.getRight(), partitionPath));

                        // Drop Partition Code
                        if (eventPartitionLocationMap.containsKey(pairAttr)) {
                            // The SQL drop happens before the directory move; a partition missing
                            // from the map only has its directory moved.
                            ArrayList<String> stms = new ArrayList<>();
                            stms.add(String.format("USE %s", deleteTable.getDb()));
                            stms.add(String.format("ALTER TABLE %s DROP PARTITION %s",
                                    deleteTable.getTableName(), EventPartitionTool.genSqlSpec(pairAttr)));

                            SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlList(stms);
                        } else {
                            logger.warn("partition dir not added to table, no need to drop partition.");
                        }

                        // HdfsUtil receives configuration only when the daemon instance exists.
                        HdfsUtil hdfsUtil = new HdfsUtil();
                        if (LoaderDaemon.instance != null) {
                            hdfsUtil.setBatchLoaderConfigInfo(LoaderDaemon.instance.getBatchLoaderConfigInfo());
                            hdfsUtil.setGlobalConfigInfo(LoaderDaemon.instance.getGlobalConfigInfo());
                        }

                        // Snapshot removal, directory creation and the move run together inside
                        // WithRetry, so a retry repeats all three steps.
                        WithRetry.call(3, 5000L, "directory cleaning. " +
                                "get rid of snapshot and move it, path=" + partitionPath, () -> {
                            // get rid of snapshot
                            hdfsUtil.getRidOfSnapshotsRecursive(hdfsClient, partitionPath);

                            // create path for day
                            String dayPath = Paths.get(deletionPath, String.valueOf(pairAttr.getLeft())).toString();
                            // The day directory is shared by all buckets of that day and is opened
                            // with chmod777.
                            hdfsClient.mkdirIfNotExist(dayPath);
                            hdfsClient.chmod777(dayPath);

                            // move files to preserved directory
                            hdfsClient.move(partitionPath,
                                    Paths.get(deletionPath, String.valueOf(pairAttr.getLeft()), String.valueOf(pairAttr.getRight())).toString());
                        });
                    }
                }
            }
        }
    }

    /**
     * Moves each day directory under the merged path whose day is in range to
     * <deletionPath>/merged_<day>, so day 17001 becomes merged_17001, with each move wrapped in
     * WithRetry. Names that are not day directories are skipped without logging, and a missing
     * path does nothing.
     */
    private void moveMergerOutput(HDFSClient hdfsClient, String deletionPath, String eventMergedPath) throws Exception {
        if (hdfsClient.exists(eventMergedPath)) {
            List<String> dayPaths = hdfsClient.listDirectoriesInPath(eventMergedPath);
            for (String dayPath : dayPaths) {
                Integer dayId = EventPartitionTool.parseDayDir(dayPath);
                if (null == dayId) {
                    continue;
                }

                if (dayId >= startDayId && dayId <= endDayId) {

                    WithRetry.call(3, 5000L, "directory cleaning. " +
                            "move merger output. dayPath=" + dayPath, () ->
                            hdfsClient.move(dayPath, Paths.get(deletionPath, String.format("merged_%d", dayId)).toString()));

                }
            }
        }
    }

    @Override
    public String toString() {
        // This text appears in the transaction comment, in log lines and in queue messages.
        return "DeletionDataTask{" +
                "endDayId=" + endDayId +
                ", projectId=" + projectId +
                ", startDayId=" + startDayId +
                ", phase=" + phase +
                '}';
    }
}
