/*
 * Appends rows to property_deleted_column, which records a deleted property's table type, project,
 * column name and property name, and lists those rows for one table type and project, all through
 * the inherited insert and query helpers.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.PropertyDeletedColumnBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyDeletedColumnDao extends AbstractDao {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDao.class);
    private static final String TABLE_NAME = "property_deleted_column";

    private static final Integer TABLE_TYPE_EVENT = 0;
    private static final Integer TABLE_TYPE_PROFILE = 1;

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TABLE_TYPE = "table_type";
    private static final String COLUMN_PROJECT_ID = "project_id";
    private static final String COLUMN_COLUMN_NAME = "column_name";
    private static final String COLUMN_PROPERTY_NAME = "property_name";

    /**
     * 插入新的已删除 property 对应的 table、column
     */
    public long insertIntoTable(Integer tableType, Integer projectId, String columnName, String propertyName) throws SQLException {
        // Values bind in the order of the listed columns: tableType, projectId, columnName, then
        // propertyName.
        return insert(SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID, COLUMN_COLUMN_NAME, COLUMN_PROPERTY_NAME), tableType, projectId, columnName, propertyName);
    }

    /**
     * 查询符合条件的 property
     */
    public List<PropertyDeletedColumnBean> getPropertyByTableTypeAndProjectID(Integer tableType, Integer projectId) throws SQLException {
        // Both arguments are boxed Integers, bound as table type and then project; every matching
        // row is returned, with no filter on name.
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID),
                SqlUtil.createListResultHandler(PropertyDeletedColumnBean.class), tableType, projectId);
    }
}
