/*
 * Builds a repair patch that moves distinct ids found in profile device-id lists onto the profile
 * that owns them, or a patch of users to skip. A subclass then repairs event data with that patch.
 * Afterwards the task copies missing profile columns onto the owning profile, marks the hashed-id
 * profiles as deleted, and records each handled device-id list in a Kudu-backed mapping table.
 * runMappingTask fixes the order: init must run first because the query, the deletes and the
 * upserts all use the column and table names it resolves. userIdToDeviceMap, filled while the
 * patch is built, is what writeMappedIdTable later writes. cleanup runs on every exit path.
 */
package com.sensorsdata.analytics.maintenance.device_id_remapping;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.SkipRowRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;
import com.sensorsdata.analytics.batchloader.utils.KuduTableUtil;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.KuduDBClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.OLAPEngineConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.utils.HashUtil;
import com.sensorsdata.analytics.common.utils.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartialRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Splitter;

/**
 * remapping job的基类，所有remapping job都有以下属性：
 * 1、rowGroupDataPatch 从impala查询生成的待更新的用户数据。
 * 2、底层都用到了kudu table，及其对应的namespace
 */
abstract class RemappingTask {
    private static final Logger logger = LoggerFactory.getLogger(RemappingTask.class);
    /**
     * Maps a profile id to its full newline-joined device-id list, exactly as the query returned
     * it. An entry is added only when at least one id in that list is new, meaning it is not yet
     * recorded in the mapping table and is not the first_id.
     */
    private Map<Long, String> userIdToDeviceMap;
    /**
     * Holds either skip ranges (when skip users are configured) or the remapping list built from
     * the query, never both from one run; subclasses read it in runEventRemappingJob.
     */
    RowGroupDataPatch rowGroupDataPatch;
    DeviceIdRemappingJob remappingJob;
    /**
     * Read from the environment in init, so it is null when the variable is unset.
     */
    String jobRecordId;


    // 待修复的事件表
    PhysicalTableBean targetEventTable;

    // $device_id_list属性对应的列名
    private String deviceIdColumnName;


    // 标识profile删除状态列名
    private String profileDeleteColumnName;

    // 映射表的表名
    private String mappedTableName;


    /**
     * The project's profile table found in init; its Kudu table receives the merge and delete
     * updates.
     */
    private PhysicalTableBean targetProfileTable;


    /**
     * Taken from the job at construction; its table namespace is used when the mapping table's
     * Kudu name must be built rather than looked up.
     */
    private KuduConfigInfo kuduConfigInfo;

    // 映射表对应的kudu表名
    private String mappedKuduTableName;


    /**
     * Only empty state is created here; all metadata and table lookups wait for init, so a task
     * can be built before any connection is used.
     */
    RemappingTask(DeviceIdRemappingJob remappingJob) {
        this.remappingJob = remappingJob;
        this.userIdToDeviceMap = new HashMap<>();
        this.rowGroupDataPatch = new RowGroupDataPatch();
        this.kuduConfigInfo = remappingJob.getKuduConfigInfo();

    }


    // 整个任务的执行入口
    void runMappingTask(int projectId) throws Exception {
        try {
            // 初始化参数
            init(projectId);
            // 生成profile的修复规则rowGroupDataPatch
            prepareRemappingPatch(projectId);
            // Both flags stay unset when no skip users are configured and every row's ids were
            // already recorded or equal first_id; then no event, profile or mapping-table writes
            // happen, though cleanup still runs through the finally block.
            if (!rowGroupDataPatch.isSetUser_remapping_list() && !rowGroupDataPatch.isSetSkip_row_ranges()) {
                logger.info("no remapping or skip user id.");
                return;
            }

            // 事件数据的修复
            runEventRemappingJob(projectId);

            // profile异常数据删除操作
            deleteRedundantProfileData();

            // 将修复后的user_id及其device_id列表写入映射表
            writeMappedIdTable(projectId);

        } finally {
            // Runs after success, an exception or the early return above, so subclasses can
            // release resources in cleanup unconditionally.
            cleanup();
        }
    }

    // 事件数据修复方法，由子类实现
    abstract void runEventRemappingJob(int projectId) throws Exception;

    /**
     * Default is a no-op; subclasses override it to release what they acquired.
     */
    void cleanup() throws Exception {
    }

    // 初始化参数
    void init(int projectId) throws Exception {
        // Both column names are resolved first because the mapping query and the profile updates
        // are built from them; a missing property or column throws IOException and stops the run
        // before anything is written.
        profileDeleteColumnName = getPropertyColumnName("$is_deleted", projectId);
        deviceIdColumnName = getPropertyColumnName("$device_id_list", projectId);
        targetProfileTable = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "KUDU", null, 1);
        if (targetProfileTable == null) {
            logger.error("failed to get profile wos table by project id: {}", projectId);
            throw new Exception("failed to get profile wos table");
        }
        // The mapping table name is set before the Kudu name is resolved and before the table is
        // created, since both steps read this field.
        mappedTableName = getMappedTableName(projectId);
        resolveKuduTableName(mappedTableName);
        jobRecordId = System.getenv("SCHEDULER_JOB_RECORD_ID");
        createMappedTable();
    }

    /**
     * 解析映射表对应的kudu表名。
     *
     * @param logicalTable 逻辑表名
     */
    private void resolveKuduTableName(String logicalTable) {
        // Looks up the Kudu name behind an existing Impala table; on a first run the table does
        // not exist yet, so the name is built from the namespace, database and logical name, the
        // same name the CREATE statement then registers.
        mappedKuduTableName = KuduTableUtil.getKuduTableName(remappingJob.getImpalaClient(),
                EnvConfig.IMPALA_DB_NAME, logicalTable);
        if (mappedKuduTableName == null) {
            // 查询不到时按命名规则拼出表名
            mappedKuduTableName = TableInitializer.normalizeKuduTableName(kuduConfigInfo.getTableNamespace(),
                    "::", EnvConfig.IMPALA_DB_NAME, ".", logicalTable);
        }
    }

    // 在impala中创建映射表
    private void createMappedTable() throws Exception {
        String createTableSql = "CREATE TABLE IF NOT EXISTS `%s` (\n" +
                "  id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                "  mapped_id_list STRING NULL ENCODING DICT_ENCODING,\n" +
                "  PRIMARY KEY (id)\n" +
                ")\n" +
                "PARTITION BY HASH (id) " + "PARTITIONS %d\n" +
                "STORED AS KUDU\n" +
                "TBLPROPERTIES (" +
                "'kudu.table_name'='%s', " +
                "'kudu.master_addresses'='%s')";

        // At least two hash partitions: a configured bucket number of 0 or 1 gives 2, while 8
        // gives 8.
        int kuduPartitionNum = Math.max(2,
                remappingJob.getBatchLoaderConfigInfo().getKuduTableBucketNumber());
        String kuduMasterAddress = remappingJob.getKuduConfigInfo().getMasterAddress();

        List<String> createSqls = new ArrayList<>();
        // The CREATE statement names the table without a database, so USE must run first in the
        // same list.
        createSqls.add("USE " + EnvConfig.IMPALA_DB_NAME);
        // Placeholders are filled in order: Impala table name, partition count, Kudu table name,
        // master addresses. IF NOT EXISTS leaves an existing table and its rows unchanged on
        // reruns.
        createSqls.add(String.format(createTableSql, mappedTableName, kuduPartitionNum, mappedKuduTableName, kuduMasterAddress));
        logger.info("try to create table: {}", mappedTableName);
        remappingJob.getImpalaClient().loaderExecuteSqlList(createSqls);
    }

    private void prepareRemappingPatch(int projectId) throws SQLException {
        // 对skipUserIdSet中的用户，直接添加到rowGroupDataPatch中，不再查询。
        Set<Long> skipUserIdSet = remappingJob.getSkipUserIdSet();
        // With skip users configured, the mapping query never runs. The patch then holds only skip
        // ranges, userIdToDeviceMap stays empty, and the profile and mapping-table steps write
        // nothing.
        if (!skipUserIdSet.isEmpty()) {
            for (Long skipUserId : skipUserIdSet) {
                SkipRowRange skipRowRange = new SkipRowRange();
                skipRowRange.setUser_id(skipUserId);
                rowGroupDataPatch.addToSkip_row_ranges(skipRowRange);
                rowGroupDataPatch.setSkip_row_rangesIsSet(true);
            }
        } else {
            // 无需跳过的用户，直接加载全部修复规则
            loadUserDeviceMappings(projectId);
        }
    }

    private void loadUserDeviceMappings(int projectId) throws SQLException {
        // Session setting whose regex names this project's profile device-id column and
        // mapped_id_list; it is issued before the mapping query that reads those columns.
        final String explodeSql = String.format(
                "SET EXPLODE_COLUMN_REGEX=\"%s.profile_(.*)_p%d.(%s|mapped_id_list)\"",
                EnvConfig.IMPALA_DB_NAME, projectId, deviceIdColumnName);

        // The inner query joins each profile row to the mapping table on id and on the device
        // value, keeping rows with a non-empty second_id and a device value present and different
        // from first_id. The outer query groups by user and first_id, joining device values and
        // matched mapped ids with newlines.
        String queryMappingSql = String.format(
                "SELECT u_id, f_id, group_concat(d_id, '\\n') AS g_d_id, group_concat(m_id, '\\n') AS g_m_id\n"
                        + "FROM\n"
                        + "(SELECT p1.id             AS u_id,\n"
                        + "        p1.first_id       AS f_id,\n"
                        + "               p1.%s AS d_id,\n"
                        + "               p2.mapped_id_list AS m_id\n"
                        + "        FROM   "
                        + EnvConfig.IMPALA_DB_NAME
                        + ".%s AS p1\n"
                        + "               LEFT JOIN " + EnvConfig.IMPALA_DB_NAME + ".%s AS p2\n"
                        + "                      ON p1.id = p2.id\n"
                        + "                         AND p1.%s = p2.mapped_id_list\n"
                        + "        WHERE  p1.second_id != '' AND p1.%s IS NOT NULL AND p1.%s != p1.first_id) AS t1\n"
                        + "GROUP BY 1, 2;",
                deviceIdColumnName,
                targetProfileTable.getTableName(),
                mappedTableName,
                deviceIdColumnName,
                deviceIdColumnName,
                deviceIdColumnName);

        QueryRunner queryRunner = new QueryRunner(OLAPEngineConnectionPool.getDataSource(), true);

        BasicRowProcessor basicRowProcessor = new BasicRowProcessor();
        // Refreshes Impala's cached metadata so the mapping table created just before through
        // another client can be joined.
        queryRunner.update("INVALIDATE METADATA");
        queryRunner.update(explodeSql);
        queryRunner.query(queryMappingSql, rs -> {
            while (rs.next()) {
                Map<String, Object> rowMap = basicRowProcessor.toMap(rs);

                // The casts assume id is BIGINT and the other three columns are STRING; any other
                // type fails with ClassCastException inside the handler.
                Long toUserId = (Long) rowMap.get("u_id");
                String fromDeviceId = (String) rowMap.get("f_id");
                String deviceIdColumn = (String) rowMap.get("g_d_id");
                String mappedIdColumn = (String) rowMap.get("g_m_id");

                addUserRemappings(toUserId, fromDeviceId, deviceIdColumn, mappedIdColumn);
            }
            return null;
        });
    }

    /**
     * Computes the ids still to remap. Example: deviceIdColumn "a\nb\nc", mappedIdColumn "a",
     * firstId "c" leaves ["b"]. This stores user -> "a\nb\nc" and adds one remapping of "b".
     * List.remove drops only the first match, so a duplicated device id survives one removal.
     */
    private void addUserRemappings(long userId, String firstId, String deviceIdColumn,
                                   String mappedIdColumn) {
        List<String> diffMappedIds = new ArrayList<>();
        if (deviceIdColumn != null) {
            for (String deviceIdState : Splitter.on("\n").split(deviceIdColumn)) {
                diffMappedIds.add(deviceIdState);
            }
            // A null value here means none of the user's device ids matched a mapping-table row,
            // so every device id stays a candidate.
            if (mappedIdColumn != null) {
                for (String mappedId : Splitter.on("\n").split(mappedIdColumn)) {
                    // 去掉映射表中已记录的id，剩下新增的mapping id
                    diffMappedIds.remove(mappedId);
                }
            }
            // 如果first_id在device_id_list中存在，也要从需要修复列表中删除
            diffMappedIds.remove(firstId);
            // The whole list, not only the new ids, is kept, so the later upsert replaces the
            // stored list with everything now seen. A null deviceIdColumn leaves the list empty
            // and the loop below adds nothing.
            if (!diffMappedIds.isEmpty()) {
                userIdToDeviceMap.put(userId, deviceIdColumn);
            }
        }
        // 生成userRemappingInfo
        for (String mappedId : diffMappedIds) {
            UserRemappingInfo userRemappingInfo = new UserRemappingInfo();
            // user_id is the hashed profile id of the distinct id being moved, and
            // remapping_user_id is the profile that receives it. The delete step later marks the
            // hashed id's profile row.
            long userIdHash = HashUtil.userIdHash(mappedId);
            userRemappingInfo.setDistinct_id(mappedId);
            userRemappingInfo.setUser_id(userIdHash);
            userRemappingInfo.setRemapping_user_id(userId);
            rowGroupDataPatch.addToUser_remapping_list(userRemappingInfo);
            rowGroupDataPatch.setUser_remapping_listIsSet(true);
        }
    }

    // 从元数据中获取profile属性对应的列名
    private String getPropertyColumnName(String propertyName, int projectId)
            throws IOException, SQLException {
        // Resolution takes three lookups: property by name, its column bean, then the column name.
        // A null at any step throws IOException naming what was missing.
        PropertyBean propertyBean = remappingJob.getMetaClient()
                .getPropertyBeanFromMySql(1, propertyName, projectId);
        if (null == propertyBean) {
            logger.error("get no profile property define for name: {}", propertyName);
            throw new IOException("get null propertyBean: " + propertyName);
        }
        PropertyColumnBean propertyColumnBean = remappingJob.getMetaClient()
                .getPropertyColumnBeanFromMySql(propertyBean.getId(), propertyBean.getDataType());
        if (null == propertyColumnBean) {
            logger.error("get no profile property column for property: {}", propertyBean);
            throw new IOException("get null propertyColumn bean: " + propertyBean.toString());
        }
        if (propertyColumnBean.getColumnName() == null) {
            logger.error("super property column name is null: {}", propertyColumnBean);
            throw new IOException("super property column name is null");
        }

        return propertyColumnBean.getColumnName();
    }

    // 获取映射表的表名
    private static String getMappedTableName(int projectId) {
        // Project 7 gives profile_mapped_id_p7; the same name is used in the query, the CREATE
        // statement and the Kudu name lookup.
        return String.format("profile_mapped_id_p%d", projectId);
    }

    // profile异常数据进行删除的总函数
    private void deleteRedundantProfileData() throws Exception {
        // Columns never copied between profiles, and the only ones left untouched when the source
        // row is blanked: the key, offset, identity columns, the delete flag and the device list.
        Set<String> updateColSet = new HashSet<>();
        updateColSet.add("id");
        updateColSet.add("_offset");
        updateColSet.add("first_id");
        updateColSet.add("second_id");
        updateColSet.add(profileDeleteColumnName);
        updateColSet.add(deviceIdColumnName);

        // Only the remapping list drives profile changes; a run holding only skip ranges leaves
        // the profile table unchanged.
        if (rowGroupDataPatch.isSetUser_remapping_list()) {
            KuduDBClient kuduDBClient = initKuduDBClient(targetProfileTable.getKuduTableName());
            try {
                for (UserRemappingInfo mapping : rowGroupDataPatch.getUser_remapping_list()) {
                    // First step for each mapping: fill columns the receiving profile lacks with
                    // the source profile's values. An empty map, including the case where either
                    // row was not found, skips this update.
                    Map<String, Object> newColumnValues = getRedundantColumnValues(kuduDBClient, mapping, updateColSet);
                    if (!newColumnValues.isEmpty()) {
                        Operation update = kuduDBClient.getTable().newUpdate();
                        PartialRow partialRow = update.getRow();
                        partialRow.addLong("id", mapping.getRemapping_user_id());
                        fillRowValues(newColumnValues, kuduDBClient.getTable().getSchema(), partialRow);
                        kuduDBClient.apply(update);
                    }
                    // Second step runs for every mapping, whether or not the merge happened. It
                    // sets the delete flag to 1 on the hashed-id row and nulls every column
                    // outside updateColSet.
                    Operation update = kuduDBClient.getTable().newUpdate();
                    PartialRow partialRow = update.getRow();
                    partialRow.addLong("id", mapping.getUser_id());
                    partialRow.addLong(profileDeleteColumnName, 1L);
                    for (int i = 0; i < kuduDBClient.getTable().getSchema().getColumnCount(); i++) {
                        if (!updateColSet.contains(kuduDBClient.getTable().getSchema().getColumnByIndex(i).getName())) {
                            partialRow.setNull(i);
                        }
                    }
                    kuduDBClient.apply(update);
                }
                // The client buffers operations in the background, so flush must run before
                // cleanup or the last updates may never be sent.
                kuduDBClient.flush();
            } finally {
                kuduDBClient.cleanup();
            }
        }
        logger.info("delete redundancy profile data success.");
    }

    /**
     * Converts each value by the column's Kudu type. UNIXTIME_MICROS values must arrive as
     * strings, which StringUtil parses, and columns of types not listed here are left unset in the
     * row.
     */
    private void fillRowValues(Map<String, Object> columnValues, Schema schema, PartialRow partialRow) {
        for (Map.Entry<String, Object> entry : columnValues.entrySet()) {
            ColumnSchema columnSchema = schema.getColumn(entry.getKey());
            switch (columnSchema.getType()) {
                case INT8:
                    partialRow.addByte(entry.getKey(), (Byte) entry.getValue());
                    break;
                case INT16:
                    partialRow.addShort(entry.getKey(), (Short) entry.getValue());
                    break;
                case INT32:
                    partialRow.addInt(entry.getKey(), (Integer) entry.getValue());
                    break;
                case INT64:
                    partialRow.addLong(entry.getKey(), (Long) entry.getValue());
                    break;
                case UNIXTIME_MICROS:
                    partialRow.addLong(entry.getKey(), StringUtil.stringToTimestamp((String) entry.getValue()));
                    break;
                case STRING:
                    partialRow.addString(entry.getKey(), (String) entry.getValue());
                    break;
                case BINARY:
                    partialRow.addBinary(entry.getKey(), (byte[]) entry.getValue());
                    break;
                case FLOAT:
                    partialRow.addFloat(entry.getKey(), (float) entry.getValue());
                    break;
                case DOUBLE:
                    partialRow.addDouble(entry.getKey(), (double) entry.getValue());
                    break;
                case BOOL:
                    partialRow.addBoolean(entry.getKey(), (boolean) entry.getValue());
                    break;
            }
        }
    }

    /**
     * Fetches both rows in one call and treats the first row as the receiving profile and the
     * second as the source. It returns the source's entries whose keys are absent from the
     * receiving row's map, excluding updateColSet columns.
     */
    private Map<String, Object> getRedundantColumnValues(KuduDBClient client, UserRemappingInfo mapping, Set<String> updateColSet)
            throws IOException {
        List<Long> ids = new ArrayList<>();
        ids.add(mapping.getRemapping_user_id());
        ids.add(mapping.getUser_id());
        List<Map<String, Object>> rows = client.getResultsByList(ids, client.getTable().getSchema()
                .getColumns().stream().map(ColumnSchema::getName).collect(Collectors.toList()));
        if (rows.size() < 2) {
            return Collections.emptyMap();
        }
        Map<String, Object> baseRows = rows.get(0);
        Map<String, Object> mappingRows = rows.get(1);
        Map<String, Object> columnValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : mappingRows.entrySet()) {
            if (updateColSet.contains(entry.getKey())) {
                continue;
            }
            if (baseRows.containsKey(entry.getKey())) {
                continue;
            }
            // 只补充目标用户中缺失的字段
            columnValues.put(entry.getKey(), entry.getValue());
        }
        return columnValues;
    }

    /**
     * Opens a client with background flushing and a 1000-operation mutation buffer, wrapping any
     * init failure in IOException. Callers own the client and must call cleanup in a finally
     * block, as both write methods here do.
     */
    KuduDBClient initKuduDBClient(String tableName) throws IOException {
        Properties properties = new Properties();
        properties.put("table_name", tableName);
        properties.put("kudu_master", remappingJob.getKuduConfigInfo().getMasterAddress());
        properties.put("flush_mode", "auto_flush_background");
        properties.put("mutation_buffer_size", 1000);

        KuduDBClient kuduDBClient = new KuduDBClient();
        try {
            kuduDBClient.init(false, properties);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return kuduDBClient;
    }

    // 将修复后的user_id及其device_id列表写入映射表
    private void writeMappedIdTable(int projectId) throws Exception {
        // Upserts keyed by id, so a rerun replaces a user's stored list instead of failing on an
        // existing key. The logged count equals the number of users collected in
        // userIdToDeviceMap.
        KuduDBClient kuduDBClient = initKuduDBClient(mappedKuduTableName);
        int upsertCount = 0;
        try {
            for (Map.Entry<Long, String> entry : userIdToDeviceMap.entrySet()) {
                Operation upsert = kuduDBClient.getTable().newUpsert();
                PartialRow partialRow = upsert.getRow();
                partialRow.addLong("id", entry.getKey());
                partialRow.addString("mapped_id_list", entry.getValue());
                kuduDBClient.apply(upsert);
                upsertCount++;
            }
            kuduDBClient.flush();
        } finally {
            kuduDBClient.cleanup();
        }
        logger.info("update profile mapped id table success. updated count={}", upsertCount);
    }

    /**
     * 核算remapping进度的抽象方法
     *
     * @throws IOException 获取失败抛IOException
     */
    public abstract float getProgress() throws IOException;
}
