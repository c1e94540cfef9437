/*
 * Applies a device-id remapping directly to a Kudu event table through Impala/OLAP SQL and the
 * Kudu client. Users in the patch's skip row ranges have their events deleted with SQL `DELETE`
 * statements. For remapped users, each event is selected, rewritten under the new user id, and its
 * old row is deleted by Kudu primary key. Both phases batch user ids and limit rows to the job's
 * inclusive day range. `init` must run first, since it sets up the table, converter, Kudu client,
 * writer and primary-key list that every later step uses.
 */
package com.sensorsdata.analytics.maintenance.device_id_remapping;

import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquet.index.SkipRowRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.batchloader.profiletokudu.KuduDataWriter;
import com.sensorsdata.analytics.batchloader.reader.KuduTableConverter;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.KuduDBClient;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.db.OLAPEngineConnectionPool;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartialRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * 重构数据，设备id方式：处理 kudu 数据
 */
class DeviceIdRemappingTaskSimplifiedCluster extends RemappingTask {
    private static final Logger logger = LoggerFactory.getLogger(DeviceIdRemappingTaskSimplifiedCluster.class);
    /**
     * A batch is flushed when its size goes above this value, so full batches hold 101 ids; for
     * example, 250 ids run as 101, 101 and 48.
     */
    private static final int USER_NUMBER_PER_QUERY = 100;

    private KuduTableConverter kuduTableConverter;
    private KuduDBClient kuduDBClient;
    private KuduDataWriter kuduDataWriter;
    /**
     * The Kudu table's primary-key column names. They decide whether a delete must also fill
     * `event_id` and `sampling_group`.
     */
    private List<String> primaryKeys;

    DeviceIdRemappingTaskSimplifiedCluster(DeviceIdRemappingJob remappingJob) {
        super(remappingJob);
    }

    @Override
    void init(int projectId) throws Exception {
        super.init(projectId);
        // Only a Kudu physical table in the `INGESTING` state is accepted.
        targetEventTable = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "KUDU", "INGESTING", 0);
        if (targetEventTable == null) {
            String msg = "Physical table not find by project id: " + projectId;
            logger.error(msg);
            throw new Exception(msg);
        }
        // The MetaFacade registry is initialized from the job configuration before the per-project
        // facade is fetched; a missing facade raises an `IOException`.
        MetaFacadeManager.getInstance().initFromConf(remappingJob.getConfiguration());
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        if (metaFacade == null) {
            logger.error("Meta facade not exist by project {}", projectId);
            throw new IOException("Meta facade not exist by project: " + projectId);
        }
        kuduTableConverter = new KuduTableConverter(metaFacade, projectId);
        kuduDBClient = initKuduDBClient(targetEventTable.getTableName());
        kuduDataWriter = new KuduDataWriter(kuduDBClient, metaFacade);
        primaryKeys = kuduDBClient.getTable().getSchema().getPrimaryKeyColumns().stream().map(ColumnSchema::getName).collect(Collectors.toList());
    }

    @Override
    void runEventRemappingJob(int projectId) throws Exception {
        if (rowGroupDataPatch.isSetSkip_row_ranges()) {
            // 删除所有需要删除的user
            logger.info("all skip user list size: {}", rowGroupDataPatch.getSkip_row_rangesSize());
            List<Long> userIds = new ArrayList<>();
            for (SkipRowRange rowRange : rowGroupDataPatch.getSkip_row_ranges()) {
                userIds.add(rowRange.getUser_id());
                // The id that pushes the list past 100 is included before the delete runs, and the
                // list is then cleared for the next batch.
                if (userIds.size() > USER_NUMBER_PER_QUERY) {
                    deleteUsersEventData(userIds);
                    userIds.clear();
                }
            }
            if (!userIds.isEmpty()) {
                deleteUsersEventData(userIds);
                userIds.clear();
            }
        }

        // 将映射关系保存在键值对里，键为旧id，值为新id和distinct id
        if (rowGroupDataPatch.isSetUser_remapping_list()) {
            logger.info("all remapping user list: {}", rowGroupDataPatch.getUser_remapping_listSize());
            // Keyed by old user id; a repeated old id overwrites its earlier mapping instead of
            // adding a second entry.
            Map<Long, ImmutablePair<Long, String>> userRemappingInfo = new HashMap<>(USER_NUMBER_PER_QUERY);
            for (UserRemappingInfo remappingInfo : rowGroupDataPatch.getUser_remapping_list()) {
                userRemappingInfo.put(remappingInfo.getUser_id(),
                        ImmutablePair.of(remappingInfo.getRemapping_user_id(), remappingInfo.getDistinct_id()));
                if (userRemappingInfo.size() > USER_NUMBER_PER_QUERY) {
                    replaceEventDataFromKudu(userRemappingInfo, projectId);
                    userRemappingInfo.clear();
                }
            }
            if (!userRemappingInfo.isEmpty()) {
                replaceEventDataFromKudu(userRemappingInfo, projectId);
                userRemappingInfo.clear();
            }
        }
    }

    private void deleteUsersEventData(List<Long> userIds) throws Exception {
        // day 分区键根据这次重构数据的时间范围决定
        int startDayId = remappingJob.getStartDayId();
        int endDayId = remappingJob.getEndDayId();
        // Both day bounds are inclusive, and the user ids are joined as comma-separated numeric
        // literals.
        String conditionTemplate = "DELETE FROM %s WHERE day >= %d and day<= %d AND user_id IN (%s)";
        String deleteEventSql = String.format(conditionTemplate, targetEventTable.getTableName(), startDayId, endDayId, Joiner.on(",").join(userIds));
        logger.info("Delete sql: {}", deleteEventSql);
        List<String> sqlList = new ArrayList<>();
        // The database is selected first because the `DELETE` statement names the table without a
        // database prefix.
        sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
        sqlList.add(deleteEventSql);
        remappingJob.getImpalaClient().loaderExecuteSqlList(sqlList);
    }


    private void replaceEventDataFromKudu(Map<Long, ImmutablePair<Long, String>> userRemappingInfo, int projectId) throws Exception {
        // day 分区键根据这次重构数据的时间范围决定
        int startDayId = remappingJob.getStartDayId();
        int endDayId = remappingJob.getEndDayId();
        String conditionTemplate = "SELECT * FROM %s WHERE day >= %d and day<= %d AND user_id IN (%s)";
        String sql = String.format(conditionTemplate, targetEventTable.getTableName(), startDayId, endDayId, Joiner.on(",").join(userRemappingInfo.keySet()));

        logger.info("start to select event data from kudu. size: {}", userRemappingInfo.size());
        // Rows are read one by one through the OLAP engine's data source. A conversion or write
        // error is rethrown as `SQLException` to abort the query.
        QueryRunner queryRunner = new QueryRunner(OLAPEngineConnectionPool.getDataSource(), true);
        BasicRowProcessor rowProcessor = new BasicRowProcessor();
        queryRunner.query(sql, (rs) -> {
            while (rs.next()) {
                Map<String, Object> next = rowProcessor.toMap(rs);
                try {
                    convertAndWriteEvent(next, userRemappingInfo, projectId);
                } catch (Exception e) {
                    logger.error("failed to convert and insert event data", e);
                    throw new SQLException(e);
                }
            }
            return null;
        });

        // Flushes once after all rows so the buffered Kudu inserts and deletes for this batch are
        // sent.
        kuduDBClient.flush();
        logger.info("replace event data success.");
    }

    private void convertAndWriteEvent(Map<String, Object> next, Map<Long, ImmutablePair<Long, String>> userRemappingInfo, int projectId) throws Exception {
        // time 字段转换为 nano time
        next.put("time", toNanoTimeLong((Timestamp) next.get("time")));
        EventData eventData;
        try {
            eventData = kuduTableConverter.convertToEventData(next);
        } catch (BatchLoaderException e) {
            // Logs only the number of columns in the row, not the row contents.
            logger.error("failed to convert row map: {}", next.size());
            throw new Exception("failed to convert row map to event");
        }

        long oldUserId = eventData.getUserId();
        ImmutablePair<Long, String> newUserIdAndDistinctId = userRemappingInfo.get(oldUserId);
        // Every selected row should belong to an old id in the map, so a missing or null new id
        // aborts the batch.
        if (newUserIdAndDistinctId == null || newUserIdAndDistinctId.getLeft() == null) {
            logger.error("can not find rempping user id: {}", oldUserId);
            throw new Exception("failed to get remapping user id");
        }
        // 验证 distinct id 正确性
        String newDistinctId = newUserIdAndDistinctId.getRight();
        // The distinct id is checked only when the mapping carries one; a mismatch aborts the
        // batch.
        if (newDistinctId != null && !eventData.getDistinctId().equals(newDistinctId)) {
            logger.error("distinct id is not equal， old：{}, new: {}", eventData.getDistinctId(), newDistinctId);
            throw new Exception("distinct_id is not equal");
        }

        // 以新 user id 写入，再按旧 user id 删除原数据
        eventData.setUserId(newUserIdAndDistinctId.getLeft());
        kuduDataWriter.writeEventData(eventData);

        eventData.setUserId(oldUserId);
        applyKuduDeleteOperation(eventData, projectId);
    }

    /**
     * Builds the Kudu delete key from `day`, `user_id`, `time` (re-encoded to nano time from the
     * real timestamp) and `_offset`. It adds `event_id` (looked up by event name) and
     * `sampling_group` only when they are primary-key columns.
     */
    private void applyKuduDeleteOperation(EventData eventData, int projectId) throws Exception {
        // 按 kudu 主键删除事件
        Operation operation = kuduDBClient.getTable().newDelete();
        PartialRow row = operation.getRow();
        row.addInt("day", eventData.getDayId());
        if (primaryKeys.contains("event_id")) {
            try {
                int eventId = remappingJob.getMetaClient().getEventIdOfEventName(eventData.getEvent(), projectId);
                row.addInt("event_id", eventId);
            } catch (SQLException e) {
                logger.error("get event id by event name error", e);
                throw new Exception("get event id failed", e);
            }
        }
        if (primaryKeys.contains("sampling_group")) {
            // The sampling group is computed from the old user id, because the caller restored it
            // before this call.
            row.addInt("sampling_group", SamplingGroupUtil.calcSamplingGroup(eventData.getUserId()));
        }
        row.addLong("user_id", eventData.getUserId());
        row.addLong("time", toNanoTimeLong(new Timestamp(eventData.getRealTimestamp())));
        row.addLong("_offset", eventData.getOffset());
        kuduDBClient.apply(operation);
    }

    private Long toNanoTimeLong(Timestamp time) {
        return NanoTimeUtils.getNanoTimeUsingLocalCalendar(time).toLong();
    }

    @Override
    void cleanup() throws Exception {
        if (kuduDataWriter != null) {
            kuduDataWriter.cleanup();
        }
    }

    /**
     * get device id remapping progress
     *
     * @return device id remapping progress
     */
    @Override
    public float getProgress() {
        return 0;
    }
}
