/*
 * Reads the table_partition metadata table through the query helper inherited from AbstractDao.
 * The column-name constants spell out that table's schema for callers, and getDistinctTableId
 * lists every table id that has at least one partition row.
 */
package com.sensorsdata.analytics.common.db.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;

public class TablePartitionDao extends AbstractDao {

    public static final String TABLE_NAME = "table_partition";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TABLE_ID = "table_id";
    public static final String COLUMN_DAY = "day";
    //特指是 bucket 或者 kudu 中的 partition
    public static final String COLUMN_EVENT_BUCKET = "event_bucket";
    public static final String COLUMN_UPDATE_TIME = "update_time";
    public static final String COLUMN_STORAGE_TYPE = "storage_type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ROW_COUNT = "row_count";
    public static final String COLUMN_SPLIT_NUM = "split_num";
    public static final String COLUMN_IS_STABLE ="is_stable";

    public List<Integer> getDistinctTableId() throws SQLException {
        final String sql = "SELECT DISTINCT table_id AS a FROM table_partition";
        // The SQL aliases table_id as a, so each row map is read by that key. The cast needs the
        // driver to return table_id as an Integer, and an empty table gives an empty list.
        List<Map<String, Object>> resultList = query(sql, new MapListHandler());
        List<Integer> tableIds = new ArrayList<>();
        for(Map<String, Object> resultRow: resultList) {
            tableIds.add((Integer) resultRow.get("a"));
        }
        return tableIds;
    }

}
