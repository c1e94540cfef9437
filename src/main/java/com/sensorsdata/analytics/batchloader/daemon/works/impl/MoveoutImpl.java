/*
 * Moves converted staging data into the project's single PARQUET (ROS) event table and changes the
 * Kudu tables' wos statuses, all as one logged transaction. doLaunch loads the physical tables of
 * the project's type-0 logical table and checks the FRESH, FULL, INGESTING and ROS counts. It also
 * checks that every STAGING table has a converter manifest. It then walks each staging table's
 * converter data tree to plan file moves, one snapshot name per partition, and ALTER statements
 * that point each partition at its snapshot. CmdBuilder collects these steps in a fixed order and
 * hands them to TxnRunner, and any failed check or exception starts Terminator's shutdown phase.
 * removeTooOldSnapshots and calcTooOldSnapshots prune a partition directory's snapshots, keeping
 * the in-use one and the last three in sorted order.
 */
package com.sensorsdata.analytics.batchloader.daemon.works.impl;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.sql.BatchAlterSqlGenerator;
import com.sensorsdata.analytics.batchloader.daemon.sql.ViewSqlGen;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.StringListArg;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.StringPairListArg;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotUtil;
import com.sensorsdata.analytics.batchloader.daemon.utils.EventPartitionTool;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.utils.DirectoryNameComparator;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * Holds one project's id, global config and HDFS client; all moveout work happens in doLaunch.
 */
public class MoveoutImpl{
    private static final Logger logger = LoggerFactory.getLogger(MoveoutImpl.class);

    /**
     * Created once by the constructor and shared by doLaunch, its retry lambda and
     * removeTooOldSnapshots; every listing, mkdir, existence check and snapshot call goes through
     * it.
     */
    private HDFSClient hdfsClient;
    private final GlobalConfigInfo globalConfigInfo;
    private final int projectId;

    public GlobalConfigInfo getGlobalConfigInfo(){
        return globalConfigInfo;
    }

    public int getProjectId(){
        return projectId;
    }

    /**
     * Only stores the id and config and opens the HDFS client; no tables are read until doLaunch.
     */
    public MoveoutImpl(int projectId, GlobalConfigInfo globalConfigInfo) {
        this.projectId = projectId;
        this.globalConfigInfo = globalConfigInfo;

        hdfsClient = new HDFSClient();
    }

    /**
     * Keeps tables whose wos status matches ignoring case, so "fresh" and "FRESH" both match; the
     * input order is preserved.
     */
    private List<PhysicalTableBean> filterByWosStatus(List<PhysicalTableBean> all, String status){
        return all.stream().filter(ele -> ele.getWosStatus().equalsIgnoreCase(status)).collect(Collectors.toList());
    }

    /**
     * The name joins the formatted time, a fixed 0 and the raw milliseconds, e.g. 1000 ms gives
     * "<formatted>-0-1000". Two calls in the same millisecond return the same name, so doLaunch
     * checks each candidate against the existing snapshots.
     */
    public static String makeSnapshotName(long timeInMs){
        long id = 0;
        return String.format("%s-%s-%s", DateFormat.SHORT_DATETIME_FORMAT.format(timeInMs), String.valueOf(id), String.valueOf(timeInMs));
    }

    /**
     * Only logs a staging table's row count; any query error is logged as a warning and swallowed,
     * so counting never stops moveout.
     */
    private void logTableCount(PhysicalTableBean t){
        try {
            Long cnt = SharedImpalaClient.getLoaderHiveClient().queryTableCount(
                    t.getDb(), t.getTableName()
            );
            logger.info("prepare moveout, staging table info. tableName={}, cnt={}", t.getTableName(), cnt);
        } catch (Exception e) {
            logger.warn("fail to query table cnt when preparing moveout.", e);
        }
    }

    /**
     * Validates the table layout, plans every HDFS and metadata change, and submits them as one
     * transaction; each failure path logs, calls Terminator.beginShutdownPhase and returns without
     * submitting anything.
     */
    public void doLaunch() {

        try {
            // The batch loader config used when allowing snapshots comes from this singleton; the
            // exception thrown here is caught by the outer catch, which starts shutdown.
            if(LoaderDaemon.instance == null){
                throw new Exception("LoaderDaemon not initialized.");
            }

            final BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();

            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();

            // The first table of type 0 is used as the logical event table; a null result stops
            // moveout.
            TableBean eventLogicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);
            if(null == eventLogicalTable){
                String error = String.format("fail to moveout. tables not ready for projectId=%d, eventLogicalTable=%s",
                        getProjectId(), ObjectUtils.identityToString(eventLogicalTable));
                logger.error(error);
                Terminator.beginShutdownPhase(error);
                return;
            }

            // An empty physical table list is treated as fatal, the same as a missing logical
            // table.
            List<PhysicalTableBean> all = physicalTableDao.getPhysicalTablesOfLogicalTableId(eventLogicalTable.getId());
            if(all.isEmpty()){
                String error = String.format("fail to moveout. physical tables size=0, projectId=%d, eventLogicalTable=%s",
                        getProjectId(), ObjectUtils.identityToString(eventLogicalTable));
                logger.error(error);
                Terminator.beginShutdownPhase(error);
                return;
            }

            // Tables are split by format alone; a format other than KUDU or PARQUET (ignoring
            // case) lands in neither list and is ignored.
            List<PhysicalTableBean> kuduTables = all.stream()
                    .filter(ele -> ele.getTableFormat().equalsIgnoreCase("KUDU"))
                    .collect(Collectors.toList());

            List<PhysicalTableBean> rosTables = all.stream()
                    .filter(ele -> ele.getTableFormat().equalsIgnoreCase("PARQUET"))
                    .collect(Collectors.toList());

            // Kudu tables with any other status, such as MOVEDOUT, fall into none of these four
            // lists.
            List<PhysicalTableBean> fresh = filterByWosStatus(kuduTables, "FRESH");
            List<PhysicalTableBean> ingesting = filterByWosStatus(kuduTables, "INGESTING");
            List<PhysicalTableBean> full = filterByWosStatus(kuduTables, "FULL");
            List<PhysicalTableBean> staging = filterByWosStatus(kuduTables, "STAGING");

            for(PhysicalTableBean t : staging){
                logTableCount(t);
            }

            // moveout 的条件在于必须有 full 和 fresh 表，并且没有 ingesting 的，且只有一张 ROS 表。
            if (!(fresh.isEmpty() || full.isEmpty() || (!ingesting.isEmpty()))
                    && rosTables.size() == 1)
            {
                // 1. 获取磁盘数据
                // 2. 获取现在全量对应 ROS 表
                // 3. change 分区到真实位置

                PhysicalTableBean ros = rosTables.get(0);
                // Each partition target path is built under the ROS table's HDFS path, so moveout
                // cannot go on without it.
                if(null == ros.getHdfsPath()){
                    String error = String.format("ros table did record hdfs_path, projectId=%d, rosTable=%s",
                            getProjectId(), ros.toString());
                    logger.error(error);
                    Terminator.beginShutdownPhase(error);
                    return;
                }

                // Only the first fresh table is used for the view and the status change below; any
                // extra fresh tables are only reported.
                if(fresh.size() > 1){
                    logger.warn("there's more than 1 fresh table exists. fresh.size()={}", fresh.size());
                }

                // filter staging not converted
                List<PhysicalTableBean> stillUnconverted = staging.stream().filter(stagingTable -> {
                    // A staging table counts as converted only when <converter
                    // root>/<table>/manifest exists.
                    String manifestPath = Paths.get(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, stagingTable.getTableName(), "manifest").toString();
                    try {
                        return !hdfsClient.exists(manifestPath);
                    } catch (IOException e) {
                        logger.error("fail to check staging table converted, table={}", stagingTable.toString(), e);
                        // An IO error during the check is treated as not converted, which stops
                        // moveout.
                        return true;
                    }
                }).collect(Collectors.toList());

                // One unconverted table stops the whole moveout, and the shutdown message names
                // every unconverted table.
                if(!stillUnconverted.isEmpty()){
                    String error = String.format("fail to check staging table all converted, unConverted=[%s]",
                                Joiner.on(", ").join(stillUnconverted.stream().map(PhysicalTableBean::getTableName).collect(Collectors.toList())));
                    logger.error(error);
                    Terminator.beginShutdownPhase(error);
                    return;
                }


                // One timestamp gives the base snapshot name shared by all partitions in this run.
                long timestamp = System.currentTimeMillis();
                String newBasicSnapshotName = makeSnapshotName(timestamp);
                logger.info("decide to use timestamp={}, newBasicSnapshotName={}", timestamp, newBasicSnapshotName);

                // 涉及的分区
                Set<ImmutablePair<Integer, Integer>> partitionSet = new TreeSet<>();
                // 待创建的 snapshot 的 path(dir & name)
                List<ImmutablePair<String, String>> snapshotsPair = new ArrayList<>();
                // 修改 ROS 表分区位置的 sql
                List<String> alterSqls = new ArrayList<>();
                // staging 表在 converter 下的根目录，用于生成 load_done 标志文件
                List<String> stagingTableRoot = new ArrayList<>();

                // Holds (converter day dir, ROS partition dir) pairs for the batch move. Each
                // parsed partition adds one entry here, one snapshot pair and one ALTER statement.
                List<ImmutablePair<String, String>> movePaths = new ArrayList<>();
                for(PhysicalTableBean ls : staging){
                    String converterRosPath = Paths.get(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, ls.getTableName()).toString();
                    String dataPath = Paths.get(converterRosPath, "data").toString();
                    //先确保 data 目录存在...
                    hdfsClient.mkdirIfNotExist(dataPath);
                    // Because the data dir was just created, a staging table without converter
                    // output lists as empty. It adds no partitions but still gets a load_done flag
                    // later.
                    List<String> yearsDirs = hdfsClient.listDirectoriesInPath(dataPath);
                    for(String yearPath: yearsDirs) {
                        List<String> dailyDirs = hdfsClient.listDirectoriesInPath(yearPath);
                        for(String dailyPath : dailyDirs) {
                            // The day directory must parse into a (left, right) partition pair; a
                            // null result goes to the else branch, which stops moveout.
                            ImmutablePair<Integer, Integer> dayPartition = EventPartitionTool.parse(dailyPath);
                            if (null != dayPartition) {
                                {
                                    // The target is <ros hdfs path>/<left>/<right>, e.g. the pair
                                    // (3, 17) maps to <ros>/3/17. It is created here so the
                                    // snapshot listing and the later move have a directory.
                                    final String targetPath = Paths.get(ros.getHdfsPath(), String.valueOf(dayPartition.getLeft()),
                                            String.valueOf(dayPartition.getRight())).toString();
                                    hdfsClient.mkdirIfNotExist(targetPath);
                                    movePaths.add(new ImmutablePair<>(dailyPath, targetPath));
                                    if(hdfsClient.isSnapshottable(targetPath)) {
                                        AllowSnapshotUtil.allowSnapshot(getGlobalConfigInfo(), batchLoaderConfigInfo, targetPath);
                                    }

                                    // The partition dir's existing snapshots are read once, and
                                    // every candidate name is checked against this list.
                                    List<String> olds = hdfsClient.listSnapshots(targetPath);

                                    // The loop tries the base name first, then the base name plus
                                    // "-" and the current millis, up to 233 checks. Retries in the
                                    // same millisecond yield the same candidate, so the check
                                    // below decides whether a free name was found.
                                    String useSnapshotName = newBasicSnapshotName;

                                    //这里有个可能 snapshot 一样的情况
                                    //加上时間戳是为了防止这种情况.
                                    for(int i = 0; i < 233; i++, useSnapshotName = newBasicSnapshotName + "-" + System.currentTimeMillis()){
                                        if(!olds.contains(useSnapshotName)){
                                            break;
                                        }
                                    }

                                    // If the name still clashes after all tries, moveout stops and
                                    // the project and table are named in the shutdown message.
                                    if(olds.contains(useSnapshotName)){
                                        // 如果仍冲突，进入关闭流程，由运维后续处理吧
                                        String error = "after tried many times, still can not find a un-conflict snapshot name, " +
                                                "dir=" + targetPath + ", newBasicSnapshotName=" + newBasicSnapshotName + ", projectId=" + getProjectId() + ", table=" +
                                                ls.getTableName();
                                        logger.error(error);
                                        Terminator.beginShutdownPhase(error);
                                        return;
                                    }

                                    partitionSet.add(dayPartition);
                                    snapshotsPair.add(new ImmutablePair<>(targetPath, useSnapshotName));
                                    // The partition is pointed at the read-only snapshot copy
                                    // under .snapshot, not the live dir. Later changes to the live
                                    // dir are therefore not seen by the table until a new snapshot
                                    // is taken and the location is altered again.
                                    String useSnapshotDir = Paths.get(targetPath, ".snapshot", useSnapshotName).toString();
                                    // PartitionUtil turns the (left, right) pair into the text
                                    // inside PARTITION(...).
                                    String alterSql = String.format("ALTER TABLE %s PARTITION(%s) SET LOCATION '%s'",
                                            ros.getTableName(), PartitionUtil.getStatementByPartition(dayPartition.getLeft(), dayPartition.getRight()),
                                            useSnapshotDir);
                                    alterSqls.add(alterSql);
                                }
                            } else {
                                // An unparsable dir under the converter data tree stops moveout;
                                // directories already created for earlier partitions stay in
                                // place.
                                String error = String.format("bad partition dir of parquet converter, path=%s, targetTable=%s, projectId=%d",
                                        dailyPath, ls.getTableName(), getProjectId());
                                logger.error(error);
                                Terminator.beginShutdownPhase(error);
                                return;
                            }
                        }
                    }
                    // Added after all of the table's partitions; load_done is later touched at
                    // <converter root>/<table>/load_done for each staging table in this list.
                    stagingTableRoot.add(converterRosPath);
                }

                // The entry condition makes fresh non-empty, so get(0) always has an element here.
                PhysicalTableBean freshBean = fresh.get(0);
                List<PhysicalTableBean> freshs = new ArrayList<>();
                List<PhysicalTableBean> fulls = new ArrayList<>();

                freshs.add(freshBean);
                fulls.addAll(full);

                // The view SQL is built from the single ROS table, the chosen fresh table and all
                // full tables; a null result stops moveout.
                ViewSqlGen viewSqlGen = new ViewSqlGen(eventLogicalTable, rosTables, freshs, fulls);
                String chainViewSql = viewSqlGen.genAlterSql();
                if (null == chainViewSql) {
                    String error = String.format("fail to gen alter view sql for moveout, projectId=%d",
                            getProjectId());
                    logger.error(error);
                    Terminator.beginShutdownPhase(error);
                    return;
                }

                final int batchSize = 2500;

                // ALTER statements are split into chunks of at most 2500, and each chunk plus the
                // view SQL becomes one batch statement; e.g. 6000 statements give batches of 2500,
                // 2500 and 1000.
                List<List<String>> alterSqlPartitions = ListUtils.partition(alterSqls, batchSize);
                List<String> batchAlterSqlList = new ArrayList<>();
                for(List<String> alterSqlList : alterSqlPartitions){
                    batchAlterSqlList.add(BatchAlterSqlGenerator.genBatchAlterSql(ros, chainViewSql, alterSqlList));
                }

                // With no partitions, one batch is still built from an empty list, so a batch
                // built from the view SQL still runs.
                if(alterSqls.isEmpty()){
                    batchAlterSqlList.add(BatchAlterSqlGenerator.genBatchAlterSql(ros, chainViewSql, new ArrayList<>()));
                }

                CmdBuilder cmdBuilder = new CmdBuilder();

                // Commands are added in the order they are listed for the transaction; doneList
                // closes the list before it is passed to TxnRunner.
                cmdBuilder.newList();

                // The first command moves the chosen fresh table to INGESTING; its check query
                // expects that row to have INGESTING status.
                if(null != freshBean){
                    String f2i = String.format("UPDATE physical_table_define SET wos_status='%s' WHERE wos_status='%s' AND id IN (%d)",
                            "INGESTING", "FRESH", freshBean.getId());
                    String f2iCheck = String.format("SELECT id FROM physical_table_define WHERE id=%d AND wos_status='%s' LIMIT 1",
                            freshBean.getId(), "INGESTING");

                    cmdBuilder.newCmd();
                    cmdBuilder.desc("fresh -> ingesting");
                    cmdBuilder.op("mysql_sql", f2i);
                    cmdBuilder.chk("mysql_sql_has_result", f2iCheck);
                    cmdBuilder.doneCmd();
                }

                { //步骤1
                    cmdBuilder.newCmd();
                    cmdBuilder.desc("hdfs files load");
                    // Moves every planned converter day dir into its ROS partition dir in one
                    // batch command, listed before the snapshot command for those dirs.
                    cmdBuilder.op("hdfs_move_files_in_dir_batch", StringPairListArg.serialize(movePaths));
                    cmdBuilder.chk("false");
                    cmdBuilder.doneCmd();
                }

                {
                    // This runs now, outside the command list: each partition dir is made
                    // snapshottable, with up to 3 attempts 5000 ms apart, before the snapshot
                    // command is listed.
                    for(ImmutablePair<String, String> p : snapshotsPair) {
                        String tableDir = p.getLeft();
                        String snapshotName = p.getRight();
                        WithRetry.call(3, 5000L, String.format("create snapshot (%s, %s)", tableDir, snapshotName), () -> {
                            if(!hdfsClient.isSnapshottable(tableDir)){
                                AllowSnapshotUtil.allowSnapshot(getGlobalConfigInfo(), batchLoaderConfigInfo, tableDir);
                            }
                        });
                    }
                }

                cmdBuilder.newCmd();
                cmdBuilder.desc("make snapshots");
                // Snapshots are listed after the file move, so each (dir, name) snapshot captures
                // the moved files that the ALTER statements point to.
                cmdBuilder.op("hdfs_make_snapshot_batch", StringPairListArg.serialize(snapshotsPair));
                cmdBuilder.chk("false");
                cmdBuilder.doneCmd();

                //步骤2
                {
                    int sqlNo = 0;
                    // The batches keep their order and are numbered from 0 in their descriptions.
                    for (String sql : batchAlterSqlList) {
                        cmdBuilder.newCmd();
                        cmdBuilder.desc(String.format("batch alter cmd %d", sqlNo));
                        cmdBuilder.op("impala_sql", sql);
                        cmdBuilder.chk("false");
                        cmdBuilder.doneCmd();
                        sqlNo++;
                    }
                }

                //修改表状态
                if(!full.isEmpty()) {
                    // All FULL tables become STAGING; the check passes when no listed id is left
                    // outside STAGING.
                    List<String> fullIds = full.stream().map(f -> String.valueOf(f.getId())).collect(Collectors.toList());
                    String fullProp = Joiner.on(",").join(fullIds);
                    String f2s = String.format("UPDATE physical_table_define SET wos_status='%s' WHERE wos_status='%s' AND id IN (%s)",
                            "STAGING", "FULL", fullProp);

                    String f2sCheck = String.format("SELECT id FROM physical_table_define WHERE id IN (%s) AND wos_status != '%s' LIMIT 1",
                            fullProp, "STAGING");
                    cmdBuilder.newCmd();
                    cmdBuilder.desc("full -> staging");
                    cmdBuilder.op("mysql_sql", f2s);
                    cmdBuilder.chk("mysql_sql_has_no_result", f2sCheck);
                    cmdBuilder.doneCmd();
                }

                // Uses the ids that were STAGING when doLaunch started, so the FULL tables just
                // set to STAGING are not moved out in this run. The check expects at least one
                // listed id that is no longer STAGING.
                if(!staging.isEmpty()) {
                    List<String> ids = staging.stream().map(f -> String.valueOf(f.getId())).collect(Collectors.toList());
                    String idProp = Joiner.on(",").join(ids);
                    String stagingSql = String.format("UPDATE physical_table_define SET wos_status='%s' WHERE wos_status='%s' AND id IN (%s)",
                            "MOVEDOUT", "STAGING", idProp);

                    String stagingSqlCheck = String.format("SELECT id FROM physical_table_define WHERE id IN (%s) AND wos_status != '%s' LIMIT 1",
                            idProp, "STAGING");
                    cmdBuilder.newCmd();
                    cmdBuilder.desc("staging -> movedout");
                    cmdBuilder.op("mysql_sql", stagingSql);
                    cmdBuilder.chk("mysql_sql_has_result", stagingSqlCheck);
                    cmdBuilder.doneCmd();
                }

                // Built from the staging roots collected in the partition loop, one flag path per
                // staging table.
                List<String> loadDonePath = new ArrayList<>();
                for(String stagingRoot : stagingTableRoot){
                    loadDonePath.add(Paths.get(stagingRoot, "load_done").toString());
                }

//                五、标记生成 load_done
                {
                    cmdBuilder.newCmd();
                    cmdBuilder.desc("touch load done flag");
                    // The flag files are the last command in the list, after the file move,
                    // snapshots, ALTER batches and status updates.
                    cmdBuilder.op("hdfs_touch_empty_files_batch", StringListArg.serialize(loadDonePath));
                    cmdBuilder.chk("false");
                    cmdBuilder.doneCmd();
                }

                cmdBuilder.doneList();

                // The label ties the logged transaction to this project; TxnRunner receives the
                // ordered list built above.
                TxnRunner.writeLogAndRun(
                        new LoaderTxnLogDao(), FunctionContext.newInstance(),
                        "moveout,projectId=" + getProjectId(), cmdBuilder.getList());
            }else{
                // Reached when fresh or full is empty, any table is ingesting, or there is not
                // exactly one ROS table. For example fresh=1, full=2, ingesting=0 with 2 ROS
                // tables lands here, and all sizes go into the message.
                String error = String.format("wos table size logic error, projectId=%d, fresh.size()=%d, full.size()=%d, ingesting.size()=%d, staging.size()=%d, rosTables.size()=%d",
                        getProjectId(), fresh.size(), full.size(), ingesting.size(), staging.size(), rosTables.size());
                logger.error(error);
                Terminator.beginShutdownPhase(error);
                return;
            }

        } catch (Exception e) {
            // Any exception, including the missing-daemon check, an HDFS error or a transaction
            // failure, is logged and starts shutdown; nothing is rethrown.
            logger.error("fail to moveout, error in txn, projectId={}", getProjectId(), e);
            Terminator.beginShutdownPhase("fail to moveout, error in txn, projectId=" + getProjectId(), e);
        }
    }

    /**
     * Deletes old snapshots of one partition dir, keeping the one mapped to dayPartition and the
     * last three others chosen by calcTooOldSnapshots. A listing error skips cleanup entirely.
     */
    protected void removeTooOldSnapshots(PhysicalTableBean myRosBean, HashMap<ImmutablePair<Integer, Integer>, String> partitionToSnapshotName, ImmutablePair<Integer, Integer> dayPartition, String dir) {
        // 除当前使用的 snapshot 外，保留最近 3 个，超过的全部移除
        // 删 snapshot，如果失败算了

        List<String> snapshotNames;
        try {
            snapshotNames  = hdfsClient.listSnapshots(dir);
        } catch (IOException e) {
            logger.error("fail to list snapshots when try to remove old snapshots.", e);
            return;
        }

        final String mappedSnapshotName = partitionToSnapshotName.get(dayPartition);
        // When the partition has no mapped snapshot, the name "<NONE>" is used, so nothing is
        // excluded unless a snapshot has exactly that name.
        final String currentInUseSnapshotName = null != mappedSnapshotName ? mappedSnapshotName : "<NONE>";
        final int keepRecordCount = 3;
        List<String> dropRequireList = calcTooOldSnapshots(snapshotNames, currentInUseSnapshotName, keepRecordCount);
        for(String snapshotName: dropRequireList){
            try {
                // A failed delete is logged as a warning and the loop goes on with the next name.
                hdfsClient.deleteSnapshot(dir, snapshotName);
            } catch (Exception e) {
                logger.warn("failed to delete snapshot, project={}, table={}, name={}, dir={}",
                        getProjectId(), myRosBean.getTableName(), snapshotName, dir);
            }
        }
    }

    /**
     * Always reports moveout as finished; no state is checked.
     */
    public boolean doCheckFinish() {
        return true;
    }


    /*
        给出当前的 snapshot 名称列表
        给出当前正在使用的 snapshot 名称
        排序后保留最后 keep 个不是当前正在使用的 snapshot，返回剩下的
    */
    public static List<String> calcTooOldSnapshots(List<String> allSnapshotNames,
                                                   final String currentInUseSnapshotName,
                                                   final int keepCount)
    {
        // 当前正在使用的 snapshot，不允许删。
        List<String> filtered = allSnapshotNames.stream().filter(
                        snapshotName -> (!snapshotName.equals(currentInUseSnapshotName) ))
                .collect(Collectors.toList());
        // The in-use name is removed before sorting, so it is never returned. The code treats the
        // end of filtered, after DirectoryNameComparator's ordering, as the entries to keep.
        DirectoryNameComparator.sortSnapshotNames(filtered);
        // 排序后最后 keepCount 个保留，其余按从后往前的顺序返回
        final int lastKeepIndex = filtered.size() - (keepCount + 1) ;
        // lastKeepIndex is size - (keepCount + 1). With 5 names and keepCount 3 it is 1, so
        // indices 1 and 0 are returned; with 3 or fewer names it is negative and the result is
        // empty.
        List<String> tooOld = new ArrayList<>();
        // Walking backwards returns names from the one just before the kept block down to the
        // first.
        for(int i = lastKeepIndex; i >= 0; i--){
            tooOld.add(filtered.get(i));
        }
        return tooOld;
    }
}
