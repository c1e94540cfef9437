/*
 * Copies one project's data from a remote cluster into the local cluster, using the clients and
 * settings held by a Migration object. runMigration first loads the project's metadata into
 * fields, then migrates each data kind named in migration.getDateType(), in the fixed order
 * profile, event, track statistic, segmenter. Every kind is read the same way. An Impala external
 * table named "<table>_external" is registered against the remote Kudu master, and its rows are
 * copied into local tables with INSERT ... SELECT statements. On non-simplified clusters, events
 * go through KuduToParquet and LoadRosTableData, and segmenters are rebuilt as day-partitioned
 * Parquet tables.
 */
package com.sensorsdata.analytics.batchloader.migration;

import com.sensorsdata.analytics.batchloader.kudutoparquet.KuduToParquet;
import com.sensorsdata.analytics.batchloader.metadata.StorageInitializer;
import com.sensorsdata.analytics.batchloader.utils.KuduTableUtil;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.SegmenterConstants;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.SegmenterBean;
import com.sensorsdata.analytics.common.db.bean.SegmenterPartitionBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.PropertyColumnDao;
import com.sensorsdata.analytics.common.db.dao.SegmenterDao;
import com.sensorsdata.analytics.common.db.dao.SegmenterPartitionDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.SegmenterNaming;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * Keeps per-project metadata in fields between loadProjectMetadata and the migrate methods, so the
 * migrate methods only see correct lists and tables after runMigration has loaded them for the
 * same project.
 */
class ProjectMigration {

    private static final Logger logger = LoggerFactory.getLogger(ProjectMigration.class);

    private Migration migration;
    /**
     * Profile property column names; they are appended, in this order, to both the INSERT column
     * list and the SELECT list of the profile copy.
     */
    private List<String> profileDbColumnNameList;
    /**
     * Event property column names; they are appended after the fixed event columns in
     * insertDayData.
     */
    private List<String> eventDbColumnNameList;
    /**
     * Its id is used to find the remote physical event table and the local target table.
     */
    private TableBean eventTableBean;
    private TableBean profileTableBean;
    /**
     * An empty list makes migrateSegmenters return without doing anything.
     */
    private List<SegmenterBean> segmenterBeanList;
    private StorageInitializer storageInitializer;

    /**
     * The StorageInitializer is built from the local meta, Impala, batch-loader, Kudu and global
     * settings, so the tables it creates belong to the local cluster.
     */
    ProjectMigration(Migration migration) {
        this.migration = migration;
        this.profileDbColumnNameList = new ArrayList<>();
        this.eventDbColumnNameList = new ArrayList<>();
        this.storageInitializer = new StorageInitializer(migration.getMetaClient(),
                migration.getImpalaClient(),
                migration.getBatchLoaderConfigInfo(),
                migration.getKuduConfigInfo(),
                migration.getGlobalConfigInfo());
    }

    /**
     * The code treats table type 1 as profile and 0 as event, both for property lookups and for
     * logical table lookups; swapping them would copy columns into the wrong table.
     */
    private void loadProjectMetadata(int projectId) throws SQLException {
        logger.info("init from metadata for project {}", projectId);
        // table type: 1 = profile, 0 = event
        this.profileDbColumnNameList = getColumnNames(projectId, 1);
        this.eventDbColumnNameList = getColumnNames(projectId, 0);

        TableDao tableDao = new TableDao();
        this.eventTableBean = tableDao.getTableByProjectAndTypeFirst(projectId, 0);
        this.profileTableBean = tableDao.getTableByProjectAndTypeFirst(projectId, 1);

        this.segmenterBeanList = new SegmenterDao().getAllSegmenter(projectId);
        logger.info("init from metadata finish.");
    }

    /**
     * Maps the project's properties of one table type to their ids, then collects the column names
     * of the matching property-column rows. Rows whose column name is null are skipped, and the
     * list keeps the DAO's result order.
     */
    private List<String> getColumnNames(int projectId, int tableType) throws SQLException {
        List<String> columnNameList = new ArrayList<>();
        List<PropertyBean> propertyBeanList =
                migration.getMetaClient().getPropertyBeanByTableType(tableType, projectId);
        Set<Integer> propertyBeanIdSet =
                propertyBeanList.stream().map(PropertyBean::getId).collect(Collectors.toSet());
        List<PropertyColumnBean> propertyColumnBeanList =
                new PropertyColumnDao().getByPropertyIdAndColumnNotNull(propertyBeanIdSet);
        for (PropertyColumnBean propertyColumnBean : propertyColumnBeanList) {
            if (propertyColumnBean.getColumnName() != null) {
                columnNameList.add(propertyColumnBean.getColumnName());
            }
        }
        return columnNameList;
    }

    /**
     * Metadata must be loaded first, because every migrate method reads the fields it fills. Each
     * kind runs only if getDateType() contains its name, so for example "event,segmenter" runs the
     * event step and then the segmenter step. An exception in one step stops all later steps.
     */
    void runMigration(int projectId) throws Exception {
        this.loadProjectMetadata(projectId);
        if (migration.isCreateTable()) {
            this.storageInitializer.initProjectStorage(projectId, true);
        }

        if (migration.getDateType().contains("profile")) {
            this.migrateProfile();
        }

        if (migration.getDateType().contains("event")) {
            this.migrateEventTable(projectId);
        }

        if (migration.getDateType().contains("track_statistic")) {
            this.migrateTrackStatistic();
        }

        if (migration.getDateType().contains("segmenter")) {
            this.migrateSegmenters();
        }
    }

    /**
     * Exactly one matching physical table is required; zero or several matches both raise
     * SQLException, so a migration step never picks one of several candidates.
     */
    private PhysicalTableBean getPhysicalTable(int tableId, String type) throws SQLException {
        List<PhysicalTableBean> physicalTableBeanList =
                new PhysicalTableDao().getPhysicalTablesByIdAndFormat(tableId, type);
        if (physicalTableBeanList.size() != 1) {
            logger.error("failed to get physical table. size={}", physicalTableBeanList.size());
            throw new SQLException("failed to get physical table");
        }
        return physicalTableBeanList.get(0);
    }

    /**
     * Remote table names come from the migration settings when a remote Kudu table name is
     * configured; otherwise they are looked up in remote metadata by the local event table id.
     * Simplified clusters copy directly into the local KUDU-format table day by day. Other
     * clusters dump the remote Kudu data to Parquet and load it into the PARQUET-format table.
     */
    private void migrateEventTable(int projectId) throws Exception {
        logger.info("start to migration event table.");
        String kuduTableName;
        String tableName;

        if (migration.getRemoteKuduTableName() != null) {
            kuduTableName = migration.getRemoteKuduTableName();
            tableName = migration.getRemoteTableName();
        } else {
            PhysicalTableBean remoteKuduTable = migration.getRemoteMetaClient().getPhysicalTableByLogicalTableId(this.eventTableBean.getId());
            kuduTableName = remoteKuduTable.getKuduTableName();
            tableName = remoteKuduTable.getTableName();
        }

        String kuduMasterAddress = migration.getRemoteKuduConfigInfo().getMasterAddress();

        if (migration.getGlobalConfigInfo().getSimplifiedCluster()) {
            // simplified cluster, kudu-to-parquet module is not necessary
            logger.info("start to migration event data for simplified cluster");
            // The day-by-day copy targets the local KUDU-format physical table, even though the
            // variable is named for Parquet.
            PhysicalTableBean parquetTable = getPhysicalTable(this.eventTableBean.getId(), "KUDU");
            String kuduExternalTableName = createExternalKuduTable(tableName,
                    kuduTableName,
                    kuduMasterAddress);
            this.migrateEventDays(projectId, kuduExternalTableName, parquetTable);
        } else {
            // 执行 kudu-to-parquet 将 kudu 中的数据 dump 到 HDFS
            logger.info("start to run kudu to parquet");

            // Fails before any external table is created if the PARQUET physical table is missing
            // or ambiguous.
            PhysicalTableBean parquetTable = getPhysicalTable(this.eventTableBean.getId(), "PARQUET");

            // 创建远程 kudu 外部表
            String remoteKuduTable = createExternalKuduTable(tableName, kuduTableName, kuduMasterAddress);

            // kudu to parquet
            PhysicalTableBean kuduTableToDump = new PhysicalTableBean();
            // The dump source is described by the external Impala table name, the remote Kudu
            // table name and the local event database; no other fields are set on this bean.
            kuduTableToDump.setTableName(remoteKuduTable);
            kuduTableToDump.setKuduTableName(kuduTableName);
            kuduTableToDump.setDb(this.eventTableBean.getDb());
            this.runKuduToParquetAndLoad(projectId, kuduTableToDump, parquetTable);
        }

        logger.info("migration event table succeed.");
    }

    /**
     * Looks up the Kudu name behind the remote Impala table in the remote database, and uses the
     * Impala name itself when the lookup returns null. The copy uses SELECT *, so the local and
     * remote tables must have the same columns in the same order.
     */
    private void migrateTrackStatistic() throws Exception {
        logger.info("start to migration track statistic table.");

        String tableName = migration.getRemoteKuduConfigInfo().getTrackStatisticKuduTableName();
        String kuduTableName = KuduTableUtil.getKuduTableName(migration.getRemoteImpalaClient(),
                migration.getRemoteDbName(), tableName);
        // A null lookup result falls back to treating the Impala table name as the Kudu table
        // name.
        if (kuduTableName == null) {
            kuduTableName = tableName;
        }

        String kuduExternalTableName = createExternalKuduTable(tableName,
                kuduTableName,
                migration.getRemoteKuduConfigInfo().getTrackStatisticKuduMasterAddress());

        String targetTableName = migration.getKuduConfigInfo().getTrackStatisticKuduTableName();
        String finalSql = String.format("INSERT INTO %s SELECT * FROM %s", targetTableName, kuduExternalTableName);
        migration.getImpalaClient().loaderExecuteSingleSql(
                EnvConfig.IMPALA_DB_NAME, finalSql);
    }

    /**
     * Counts rows per day in the remote table, newest day first, and compares each day with the
     * recorded done-day counts. For example, if remote day d has 500 rows and the map has d→500,
     * that day is skipped. If the map has d→480, an exception stops the migration before any older
     * days are copied.
     */
    private void migrateEventDays(int projectId, String mainKuduExternalTable, PhysicalTableBean targetTable) throws Exception {
        String sql = String.format("SELECT day,COUNT(1) AS count FROM %s GROUP BY 1 ORDER BY 1 DESC",
                mainKuduExternalTable);
        List<String> sqlList = new ArrayList<>();
        sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
        sqlList.add(sql);
        // USE is sent in the same list so that the unqualified external table name resolves in
        // EnvConfig.IMPALA_DB_NAME.
        List<Map<String, Object>> daysInRemote = migration.getImpalaClient().loaderExecuteSqlListGetLastResult(sqlList);
        Map<Integer, Long> dayMapInLocal = migration.getRemoteMetaClient().getDayMapByProjectId(projectId);

        for(Map<String, Object> item : daysInRemote) {
            int day = (int) item.get("day");
            long count = (long) item.get("count");
            if (dayMapInLocal.containsKey(day)) {
                logger.warn("skip event data, table={}, day={}", targetTable.getTableName(), day);
                // The map value is unboxed for this comparison, so equal counts compare by value,
                // not by reference.
                if (dayMapInLocal.get(day) != count) {
                    logger.error("event data changed, newSize={}, oldSize={}", count, dayMapInLocal.get(day));
                    throw new Exception("event data changed");
                }
                continue;
            }

            logger.info("start to migration data for day={}, totalCount={}", day, count);
            // The count from the grouping query is passed on so it can be recorded as the expected
            // size for the day.
            insertDayData(projectId, mainKuduExternalTable, targetTable.getTableName(), day, count);
        }
    }

    /**
     * Copies one day by naming the same columns on both sides: ten fixed event columns plus the
     * event property columns, so the columns match up by name rather than by table order. The
     * done-day record is written only after the insert returns.
     */
    private void insertDayData(int projectId, String mainKuduExternalTable, String targetTable, int day, long count) throws Exception {
        StringBuilder columnSb = new StringBuilder("day,sampling_group,user_id,time,_offset,event_id,month_id,week_id,distinct_id,event_bucket");
        if (!this.eventDbColumnNameList.isEmpty()) {
            columnSb.append(",").append(Joiner.on(",").join(this.eventDbColumnNameList));
        }

        String insertSql = String.format(
                "INSERT INTO %s(%s) SELECT %s FROM %s WHERE day=%d",
                targetTable,
                columnSb,
                columnSb,
                mainKuduExternalTable,
                day);

        migration.getImpalaClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, insertSql);

        // A negative result only logs a warning. The day's rows are already inserted at this
        // point, but no done-day record is kept for them.
        if (migration.getRemoteMetaClient().insertDoneDay(projectId, day, count) < 0) {
            logger.warn("failed to insert day record for project={}, day={}, count={}", projectId, day, count);
        } else {
            logger.info("finish to migration data for project={}, day={}, totalCount={}", projectId, day, count);
        }
    }

    /**
     * KuduToParquet dumps the remote Kudu data through the external table. A nonzero return code
     * throws before LoadRosTableData runs, so the Parquet table is never loaded from a failed
     * dump.
     */
    private void runKuduToParquetAndLoad(int projectId,
                                         PhysicalTableBean kuduTableToDump,
                                         PhysicalTableBean parquetTable) throws Exception {
        KuduToParquet kuduToParquet = new KuduToParquet(
                migration.getMetaClient(),
                migration.getRemoteKuduConfigInfo(),
                migration.getJobConf(projectId),
                migration.getBatchLoaderConfigInfo(),
                migration.getHdfsClient(),
                migration.getImpalaClient());
        int returnCode = kuduToParquet.run(projectId, kuduTableToDump);
        if (returnCode != 0) {
            logger.error("failed to run kudu to parquet, ret={}", returnCode);
            throw new Exception("failed to run kudu to parquet");
        }
        LoadRosTableData loadRosTableData = new LoadRosTableData(
                migration.getGlobalConfigInfo(),
                migration.getHdfsClient(),
                migration.getImpalaClient()
        );

        // The load is keyed by the external table name that was also used for the dump.
        loadRosTableData.doLoad(kuduTableToDump.getTableName(), parquetTable);
    }

    /**
     * The name is always tableName followed by "_external"; for example "t" becomes "t_external".
     * Because of IF NOT EXISTS, an existing table with that name is reused unchanged. The USE
     * statement puts the table in EnvConfig.IMPALA_DB_NAME.
     */
    private String createExternalKuduTable(String tableName, String kuduTableName, String kuduMaster) throws Exception {
        logger.info("start to create external kudu table: {}", tableName);
        List<String> sqlList = new ArrayList<>();
        String extTableName = String.format("%s_external", tableName);
        String createExternalTableSql = String.format(
                "CREATE EXTERNAL TABLE IF NOT EXISTS %s STORED AS KUDU TBLPROPERTIES('kudu.master_addresses'='%s','kudu.table_name'='%s')",
                extTableName,
                kuduMaster,
                kuduTableName);
        sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
        sqlList.add(createExternalTableSql);
        migration.getImpalaClient().loaderExecuteSqlList(sqlList);
        return extTableName;
    }

    /**
     * For each segmenter, registers its remote Kudu store as an external table, then rebuilds the
     * local store. On simplified clusters the local store is a Kudu table; on other clusters it is
     * a Parquet table partitioned by the segmenter's recorded partitions.
     */
    private void migrateSegmenters() throws Exception {
        if (this.segmenterBeanList.isEmpty()) {
            return;
        }
        logger.info("ready to migrate segmenter data. [segmenter.size={}]", this.segmenterBeanList.size());

        // remote instance config
        String remoteMasterAddress = migration.getRemoteKuduConfigInfo().getMasterAddress();
        boolean simplifiedCluster = migration.getGlobalConfigInfo().getSimplifiedCluster();
        for (SegmenterBean segmenterBean : this.segmenterBeanList) {
            logger.info("start to migrate segmenter. [segmenterId={}, segmenterName={}]",
                    segmenterBean.getId(), segmenterBean.getName());
            // old remote table
            String storeName = SegmenterNaming.makeNameStore(segmenterBean, null);
            // The store name serves as both the Impala name and the remote Kudu name. The
            // "_external" suffix keeps the external table apart from the local target, which has
            // the plain store name.
            String segmenterKuduTable = this.createExternalKuduTable(storeName, storeName, remoteMasterAddress);

            if (simplifiedCluster) {
                this.migrateSimplifiedSegmenter(segmenterKuduTable, segmenterBean, remoteMasterAddress);
                continue;
            }

            SegmenterPartitionDao dao = new SegmenterPartitionDao();
            List<SegmenterPartitionBean> segmenterPartitionBeans = dao.getAllSegmenterPartition(segmenterBean.getId());
            this.migrateSegmenterPartitions(segmenterKuduTable, segmenterBean, segmenterPartitionBeans);
        }
    }

    /**
     * Rebuilds the local Parquet store from scratch. It drops any same-named table, clears and
     * recreates its HDFS directory, creates the partitioned table, then adds one partition per
     * recorded base time and fills it from the external Kudu table.
     */
    private void migrateSegmenterPartitions(String segmenterKuduTable,
                                            SegmenterBean segmenterBean,
                                            List<SegmenterPartitionBean> segmenterPartitionBeans
    ) throws Exception {
        String newTable = SegmenterNaming.makeNameStore(segmenterBean, null);
        String hdfsParentDir = String.format(SegmenterConstants.SEGMENTER_STORE_DIR, segmenterBean.getProjectId(), newTable);

        // delete this segmenter's table
        List<String> deleteSql = migration.getImpalaClient().loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME)
                .stream()
                .filter(x -> x.equalsIgnoreCase(newTable))
                .map(x -> String.format("DROP TABLE IF EXISTS %s", x))
                .collect(Collectors.toList());
        migration.getImpalaClient().loaderExecuteSqlList(deleteSql);

        // The table is dropped before its directory is deleted, so no table is left pointing at a
        // removed location.
        if (migration.getHdfsClient().exists(hdfsParentDir)) {
            migration.getHdfsClient().deleteDirectoryForce(hdfsParentDir);
        }
        migration.getHdfsClient().mkdirIfNotExist(hdfsParentDir, 3);
        migration.getHdfsClient().chmod777(hdfsParentDir);

        // create parquet segmenter table
        String sql = String.format(
                "CREATE EXTERNAL TABLE IF NOT EXISTS %s (base_time BIGINT, id BIGINT, distinct_id STRING, value BIGINT) PARTITIONED BY ( day INT ) STORED AS PARQUET LOCATION '%s' TBLPROPERTIES ('auto.purge'='true', 'notNullableColumns'='id')",
                newTable,
                hdfsParentDir);
        migration.getImpalaClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, sql);

        List<String> addPartitionSqlList = new ArrayList<>();
        List<String> dataMigrationSqlList = new ArrayList<>();
        for (SegmenterPartitionBean partitionBean : segmenterPartitionBeans) {
            // A missing day is derived from the base time and written back into the bean in the
            // caller's list.
            if (null == partitionBean.getDay()) {
                partitionBean.setDay(this.getDayId(partitionBean.getBaseTime().getTime()));
            }
            // Each partition directory is named by its day id under the store directory, and any
            // old data in it is removed first.
            String hdfsPath = String.format("%s/%s", hdfsParentDir, partitionBean.getDay());
            if (migration.getHdfsClient().exists(hdfsPath)) {
                migration.getHdfsClient().deleteDirectoryForce(hdfsPath);
            }
            migration.getHdfsClient().mkdirIfNotExist(hdfsPath, 3);
            migration.getHdfsClient().chmod777(hdfsPath);

            String sql2 = String.format("ALTER TABLE %s ADD PARTITION (day=%d) LOCATION '%s'",
                    newTable, partitionBean.getDay(), hdfsPath);
            addPartitionSqlList.add(sql2);

            String columnString = "base_time,id,distinct_id,value";
            // Selects the remote rows whose base_time equals this partition's base time in
            // milliseconds, and writes the day id as a constant value for the day column.
            String sql3 = String.format("INSERT INTO %s(%s,day) SELECT %s, %d FROM %s WHERE base_time = %d",
                    newTable,
                    columnString,
                    columnString,
                    partitionBean.getDay(),
                    segmenterKuduTable,
                    partitionBean.getBaseTime().getTime());
            dataMigrationSqlList.add(sql3);
        }

        logger.info("start to add partition. [segmenterId={}]", segmenterBean.getId());
        // All partitions are added before any insert runs, because each insert writes into a
        // partition location registered here.
        migration.getImpalaClient().loaderExecuteSqlList(addPartitionSqlList);
        logger.info("start to migrate cluster segmenter data from {} to {}", segmenterKuduTable, newTable);
        migration.getImpalaClient().loaderExecuteSqlList(dataMigrationSqlList);
    }

    /**
     * Creates a local Kudu table whose Kudu name equals the Impala name, on the local Kudu master.
     * It then copies all rows with SELECT *, which relies on the remote columns being base_time,
     * id, distinct_id and value, in that order.
     */
    private void migrateSimplifiedSegmenter(String segmenterKuduTable, SegmenterBean segmenterBean, String remoteMasterAddress) throws Exception {
        String newTable = SegmenterNaming.makeNameStore(segmenterBean, null);
        // Primary key (base_time, id) with hash partitioning on id. The Kudu master address is the
        // local one, and the Kudu table name equals the Impala table name.
        String sql = String.format("CREATE TABLE IF NOT EXISTS %s (base_time BIGINT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION, " +
                        "id BIGINT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION, " +
                        "distinct_id STRING NULL ENCODING DICT_ENCODING COMPRESSION DEFAULT_COMPRESSION, " +
                        "value BIGINT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION, " +
                        "primary key (base_time, id)) " +
                        "PARTITION BY HASH (id) PARTITIONS 9 STORED AS KUDU " +
                        "TBLPROPERTIES ('COLUMN_STATS_ACCURATE'='false', 'kudu.master_addresses'='%s', 'kudu.num_tablet_replicas'='1', 'kudu.table_name'='%s', 'numFiles'='0' )",
                newTable,
                migration.getKuduConfigInfo().getMasterAddress(),
                newTable);
        migration.getImpalaClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, sql);
        String migrationSql = String.format("INSERT INTO %s SELECT * FROM %s", newTable, segmenterKuduTable);
        logger.info("start to migrate simplified segmenter data from {} to {}", segmenterKuduTable, newTable);
        migration.getImpalaClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, migrationSql);
    }

    /**
     * Converts the millisecond timestamp to a Joda DateTime, takes its local date-time, and lets
     * DateTimeUtil compute the day id from it.
     */
    private int getDayId(long milliSecond) {
        org.joda.time.DateTime dateTime = DateTimeUtil.msTimestampToJodaDateTime(milliSecond);
        return DateTimeUtil.calcDayId(dateTime.toLocalDateTime());
    }

    /**
     * Remote names are resolved the same way as for events, but keyed by the profile table id. The
     * target is always the local KUDU-format physical table, with no simplified-cluster branch.
     */
    private void migrateProfile() throws Exception {
        logger.info("start to migration profile data.");
        // get table name and kudu table name
        String tableName;
        String kuduTableName;

        if (migration.getRemoteKuduTableName() != null) {
            tableName = migration.getRemoteTableName();
            kuduTableName = migration.getRemoteKuduTableName();
        } else {
            PhysicalTableBean remoteKuduTable = migration.getRemoteMetaClient().getPhysicalTableByLogicalTableId(this.profileTableBean.getId());
            tableName = remoteKuduTable.getTableName();
            kuduTableName = remoteKuduTable.getKuduTableName();
        }

        // migration start
        String remoteExternalTableName = createExternalKuduTable(tableName, kuduTableName, migration.getRemoteKuduConfigInfo().getMasterAddress());
        PhysicalTableBean tableBean = getPhysicalTable(this.profileTableBean.getId(), "KUDU");
        logger.info("start to migration profile data from table {} to table {}", remoteExternalTableName, tableBean.getTableName());
        this.insertProfileData(remoteExternalTableName, tableBean.getTableName());
        logger.info("migration profile data succeed.");
    }

    /**
     * Copies the profile columns by name. Every copied row gets the literal -1 in _offset instead
     * of its remote value. The property columns are appended in the same order to both lists so
     * that each value lands in its matching column.
     */
    private void insertProfileData(String sourceTable, String targetTable) throws Exception {
        StringBuilder columnSb = new StringBuilder("id,_offset,first_id,second_id");
        StringBuilder selectSb = new StringBuilder("id,-1,first_id,second_id");
        if (!this.profileDbColumnNameList.isEmpty()) {
            columnSb.append(",").append(Joiner.on(",").join(this.profileDbColumnNameList));
            selectSb.append(",").append(Joiner.on(",").join(this.profileDbColumnNameList));
        }
        String insertSql = String.format(
                "INSERT INTO %s(%s) SELECT %s FROM %s",
                targetTable,
                columnSb,
                selectSb,
                sourceTable);
        migration.getImpalaClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, insertSql);
    }

}
