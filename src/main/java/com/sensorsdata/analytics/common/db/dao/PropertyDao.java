/*
 * Reads and writes property definitions in property_define and their links to events in
 * event_property, mostly through the inherited query, update and insert helpers, or through a
 * fresh QueryRunner on a Connection the caller passes in. Rows are split by table_type into event
 * (0) and profile (1) kinds and scoped by project_id. Creating a property takes three steps. It
 * first rejects a name that differs only in case from an existing one of the same project and
 * kind. It then picks a display cname that is not yet taken. Finally it writes the definition, its
 * column row and its history row in one transaction.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.EventPropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyDao extends AbstractDao {
    private static final Logger logger = LoggerFactory.getLogger(PropertyDao.class);
    public static final String TABLE_NAME = "property_define";
    public static final String RELATION_TABLE_NAME = "event_property";

    /**
     * These are the values stored in table_type; every lookup here that filters by kind binds one
     * of these two constants.
     */
    public static final Integer TABLE_TYPE_EVENT = 0;
    public static final Integer TABLE_TYPE_PROFILE = 1;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CNAME = "cname";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_TABLE_TYPE = "table_type";
    public static final String COLUMN_HAS_DICT = "has_dict";
    public static final String COLUMN_IS_IN_USE = "is_in_use";
    public static final String COLUMN_IS_LOAD = "is_load";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_DEFAULT_VALUE = "default_value";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_TRUNCATED = "is_truncated";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    /**
     * Filters the caller's list in place and returns nothing, so the list passed in must be
     * mutable; beans whose isInUse is false are dropped.
     */
    public static void removeNotInUseProperty(List<PropertyBean> properties) {
        properties.removeIf(propertyBean -> !propertyBean.isInUse());
    }

    public List<PropertyBean> getAllPropertyDefine()
            throws SQLException {
        return query(SqlUtil.getSelectAllQuery(TABLE_NAME), SqlUtil.createListResultHandler(PropertyBean.class));
    }

    /**
     * Passes a null connection, so the inherited helper supplies and manages the connection.
     */
    public List<PropertyBean> getByProjectId(int projectId) throws SQLException {
        return getByProjectId(null, projectId);
    }

    /**
     * A non-null conn runs the read on that connection, so it sees the caller's uncommitted work,
     * and the caller keeps ownership and must close it; null falls back to the inherited query
     * helper.
     */
    public List<PropertyBean> getByProjectId(Connection conn, int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_PROJECT_ID);
        if (null == conn) {
            return super.query(sql, SqlUtil.createListResultHandler(PropertyBean.class), projectId);
        } else {
            return new QueryRunner().query(conn, sql,
                    SqlUtil.createListResultHandler(PropertyBean.class), projectId);
        }
    }

    /**
     * Selects rows whose view_column_name is still null; projectId is formatted into the SQL text
     * as a decimal integer rather than bound.
     */
    public List<PropertyBean> getByProjectIdOfNullViewColumn(int projectId) throws SQLException {
        return query(String.format("SELECT * FROM %s WHERE view_column_name is null AND project_id = %d",
                TABLE_NAME, projectId), SqlUtil.createListResultHandler(PropertyBean.class));
    }

    public List<PropertyBean> getPropertiesOfNullViewColumn() throws SQLException {
        return query(String.format("SELECT * FROM %s WHERE view_column_name is null", TABLE_NAME),
                SqlUtil.createListResultHandler(PropertyBean.class));
    }

    /**
     * Parameters bind in the order of the listed columns: the event table type first, then
     * projectId.
     */
    public List<PropertyBean> getAllEventsPropertiesByProjectId(int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID),
                SqlUtil.createListResultHandler(PropertyBean.class), TABLE_TYPE_EVENT, projectId);
    }

    /**
     * Returns the count(1) scalar, typed as Long through the handler's generic parameter.
     */
    public Long getNumberOfPropertiesByProjectIdAndTableType(int projectId, int tableType) throws SQLException {
        return query(String.format("SELECT count(1) FROM %s WHERE project_id = ? AND table_type = ?",
                TABLE_NAME), new ScalarHandler<>(), projectId, tableType);
    }

    public List<PropertyBean> getAllPropertiesBelongsToEvents() throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_TABLE_TYPE), SqlUtil.createListResultHandler(PropertyBean.class), TABLE_TYPE_EVENT);
    }

    /**
     * Filters only on the profile table type, so rows of every project come back, whether in use
     * or not.
     */
    public List<PropertyBean> getUsesProfiles() throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_TABLE_TYPE), SqlUtil.createListResultHandler(PropertyBean.class), TABLE_TYPE_PROFILE);
    }

    public List<PropertyBean> getUsesProfilesByProjectId(int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID), SqlUtil.createListResultHandler(PropertyBean.class), TABLE_TYPE_PROFILE, projectId);
    }

    public List<PropertyBean> getAllPropertyByProjectId(int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_PROJECT_ID), SqlUtil.createListResultHandler(PropertyBean.class), projectId);
    }

    /**
     * The join scopes relation rows by project: an event_property row is returned only when its
     * property_define row has the given project_id.
     */
    public List<EventPropertyBean> getAllEventPropertiesRelByProjectId(int projectId) throws SQLException {
        return query("SELECT a.* FROM event_property a INNER JOIN property_define b ON a.property_id = b.id WHERE b.project_id = ?", SqlUtil.createListResultHandler(EventPropertyBean.class), projectId);
    }

    public List<EventPropertyBean> getAllEventPropertiesRelation()
            throws SQLException {
        return query(SqlUtil.getSelectAllQuery(RELATION_TABLE_NAME), SqlUtil.createListResultHandler(EventPropertyBean.class));
    }

    /**
     * The ids are boxed with ArrayUtils.toObject and joined with commas into the IN list, so 3 and
     * 7 give event_id IN (3,7); a property linked to both events appears once, because the outer
     * select reads property_define by id.
     */
    public List<PropertyBean> getPropertiesByEventId(int... eventIds)
            throws SQLException {
        return query(String.format("SELECT * FROM %s WHERE id IN (SELECT property_id FROM event_property WHERE event_id IN (" + StringUtils.join(ArrayUtils.toObject(eventIds), ",") + "))", TABLE_NAME), SqlUtil.createListResultHandler(PropertyBean.class));
    }

    public List<EventPropertyBean> getEventPropertiesRelationByProperty(int propertyId)
            throws SQLException {
        return query(SqlUtil.getSelectQuery(RELATION_TABLE_NAME, "AND", COLUMN_PROPERTY_ID), SqlUtil.createListResultHandler(EventPropertyBean.class), propertyId);
    }

    /**
     * Uses the single-row handler; name, the event table type and projectId bind in that order.
     */
    public PropertyBean getEventPropertyByNameAndProjectId(String name, int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_NAME, COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID),
                SqlUtil.createResultHandler(PropertyBean.class), name, TABLE_TYPE_EVENT, projectId);
    }

    public PropertyBean getProfilePropertyByNameAndProjectId(String name, int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_NAME, COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID),
                SqlUtil.createResultHandler(PropertyBean.class), name, TABLE_TYPE_PROFILE, projectId);
    }

    /**
     * Appends id to the caller's values list, mutating it, so values must be mutable and must hold
     * one entry per name in updateColums, in the same order; id goes last to bind the id condition
     * after the column values.
     */
    public void updatePropertyByList(int id, List<String> updateColums, List<Object> values) throws SQLException {
        String query = SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, updateColums.toArray(new String[updateColums.size()]));
        values.add(Integer.valueOf(id));
        update(query, values.toArray());
    }

    /**
     * Writes only has_dict, taking both the flag and the id from the bean.
     */
    public void updateHasDict(PropertyBean bean) throws SQLException {
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_HAS_DICT), bean.hasDict(), bean.getId());
    }

    /**
     * Every type except LIST and UNKNOWN is a dimension, while only NUMBER is a measure, so a
     * NUMBER property is both and a LIST property is neither.
     */
    private static boolean isDimension(DataType type) {
        return type != DataType.LIST && type != DataType.UNKNOWN;
    }

    private static boolean isMeasure(DataType type) {
        return type == DataType.NUMBER;
    }

    /**
     * Delegates with ciProperties null, so the case-insensitive name check is never skipped on
     * this path.
     */
    public Long addPropertyDefine(PropertyBean propertyBean, int projectId,
                                  String reason, String clientLabel) throws SQLException {
        return addPropertyDefine(propertyBean, projectId, reason, clientLabel, null);
    }

    /**
     * 根据 propertyName（大小写敏感）检索相同 projectId、相同
     * tableType，propertyName（大小写不敏感）相同的信息
     *
     * @param propertyName 传入的属性字段名
     * @param projectId    项目 id
     * @param tableType    数据类型
     * @param ciProperties 跳过检查的属性名集合
     * @return 返回同名字段集合
     */
    public List<String> getDuplicateCiPropertyNames(String propertyName, int projectId, int tableType, Set<String> ciProperties) throws SQLException {
        // A name listed in ciProperties skips the check and gets an empty list. Otherwise names
        // are compared under the utf8mb4_unicode_ci collation with the exact name excluded, so
        // only variants come back: for Price, an existing price matches but an existing Price does
        // not.
        if (ciProperties == null || !ciProperties.contains(propertyName)) {
            List<Map<String, Object>> allProperties = query("SELECT name FROM `property_define` WHERE `project_id` = ? AND `table_type` = ? AND `name` COLLATE `utf8mb4_unicode_ci` = ? AND `name` != ?", projectId, tableType, propertyName, propertyName);
            // The list is built only when at least one variant exists, taking the name value out
            // of each row map; otherwise the shared empty list is returned.
            if (!allProperties.isEmpty()) {
                List<String> duplicatePropertyNames = new ArrayList<>();
                for (Map<String, Object> propertyMap : allProperties) {
                    duplicatePropertyNames.add((String) propertyMap.get("name"));
                }
                return duplicatePropertyNames;
            }
        }
        return Collections.emptyList();
    }

    public Long addPropertyDefine(PropertyBean propertyBean, int projectId,
                                  String reason, String clientLabel, Set<String> ciProperties) throws SQLException {
        // A case variant blocks creation with -1, which is distinct from the null returned when
        // the inserts fail, so callers can tell the two outcomes apart.
        List<String> duplicatePropertyNames = getDuplicateCiPropertyNames(propertyBean.getName(), projectId, propertyBean.getTableType(), ciProperties);
        if (!duplicatePropertyNames.isEmpty()) {
            logger.warn("Create property failed for already existed case-insensitive name: {}", duplicatePropertyNames);
            return -1L;
        }

        // Resolved before the transaction with separate lookups; the SQLException thrown after
        // eleven taken candidates propagates to the caller, because this line sits outside the try
        // block.
        String cname = generateUniqueCname(propertyBean.getCname(), propertyBean.getName(), projectId, propertyBean.getTableType());
        DataType dataType = DataType.fromInt(propertyBean.getDataType());
        // Dimension and measure flags are derived from the data type and written onto the caller's
        // bean, replacing whatever it carried.
        propertyBean.setDimension(isDimension(dataType));
        propertyBean.setMeasure(isMeasure(dataType));
        Connection connection = null;
        try {
            connection = MetaConnectionPool.getConnection();
            QueryRunner queryRunner = new QueryRunner();
            // Autocommit is switched off so that the three inserts commit or roll back together;
            // the finally block switches it back on before closing the connection.
            connection.setAutoCommit(false);
            // The generated key is cast to Long and reused below. type_flexible is fixed at 1 and
            // is_load is always written true, whatever the bean holds.
            Long id = (Long) queryRunner.insert(connection, "INSERT INTO `property_define` (`table_type`, `name`, `cname`, `data_type`, `view_column_name`, `cardinality`, `is_dimension`, `is_measure`, `is_in_use`, `is_load`, `unit`, `has_dict`, `project_id`, `type_flexible`, `default_value`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)", new ScalarHandler(), propertyBean.getTableType(), propertyBean.getName(), cname, propertyBean.getDataType(), propertyBean.getViewColumnName(), propertyBean.getCardinality(), propertyBean.isDimension(), propertyBean.isMeasure(), propertyBean.isInUse(), true, propertyBean.getUnit(), propertyBean.hasDict(), projectId, propertyBean.getDefaultValue());
            // Each new definition gets one query-active property_column row, plus one
            // property_history row recording its initial type with new_is_load 1 and
            // only_new_type_active 0, both keyed by the new id.
            queryRunner.insert(connection, "INSERT INTO `property_column` (`property_define_id`, `data_type`, `is_query_active`) VALUES (?, ?, 1)", new ScalarHandler(), id, propertyBean.getDataType());
            queryRunner.insert(connection, "INSERT INTO `property_history` (`property_define_id`, `project_id`, `table_type`, `new_data_type`, `new_is_load`, `only_new_type_active`, `reason`, `client_label`) VALUES (?, ?, ?, ?, 1, 0, ?, ?)", new ScalarHandler(), id, projectId, propertyBean.getTableType(), propertyBean.getDataType(), reason, clientLabel);
            connection.commit();
            return id;
        } catch (Exception e) {
            DbUtils.rollback(connection);
            logger.warn("Create property " + propertyBean + " failed, maybe existed.", e);
            return null;
        } finally {
            // The connection is still null if getConnection failed, so there is nothing to reset
            // or close.
            if (connection != null) {
                connection.setAutoCommit(true);
                DbUtils.closeQuietly(connection);
            }
        }
    }

    /**
     * Inserts only when the pair is absent, using SELECT ... FROM dual WHERE NOT EXISTS, so the
     * ids are bound twice: once as the values and once for the check. Repeating the call for the
     * same event and property adds no second row.
     */
    public Long addEventPropertyRelation(int eventId, int propertyId) throws SQLException {
        return insert("INSERT INTO event_property (event_id, property_id) SELECT ?, ? FROM dual WHERE NOT EXISTS (SELECT id FROM event_property WHERE event_id = ? AND property_id = ?)", eventId, propertyId, eventId, propertyId);
    }

    /**
     * updateTime is bound, while projectIds are joined with commas into the IN list; only rows
     * that have a view column and were changed after updateTime are returned.
     */
    public List<PropertyBean> getAllPropertyByUpdateTime(Date updateTime, Set<Integer> projectIds)
            throws SQLException {
        return query(String.format("SELECT * FROM %s WHERE view_column_name IS NOT NULL AND update_time > ? AND project_id IN (" + StringUtils.join(projectIds, ',') + ")", TABLE_NAME), SqlUtil.createListResultHandler(PropertyBean.class), updateTime);
    }

    /**
     * A link counts as changed when either its event_property row or its property row was updated
     * after updateTime, so updateTime is bound once for each side.
     */
    public List<EventPropertyBean> getAllUsedEventPropertiesByUpdateTime(Date updateTime, Set<Integer> projectIds) throws SQLException {
        return query("SELECT a.* FROM event_property a  INNER JOIN property_define b ON a.property_id = b.id  WHERE (a.update_time > ? OR b.update_time > ?) AND b.view_column_name IS NOT NULL AND b.project_id IN (" + StringUtils.join(projectIds, ',') + ")", SqlUtil.createListResultHandler(EventPropertyBean.class), updateTime, updateTime);
    }

    /**
     * generateUniqueCname treats a null result as a free cname, so this must return null when no
     * row matches.
     */
    public PropertyBean getPropertyByCnameAndProjectIdAndTableType(int tableType, String cname, int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_CNAME, COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID),
                SqlUtil.createResultHandler(PropertyBean.class), cname, tableType, projectId);
    }

    public PropertyBean getPropertyByNameAndProjectIdAndTableType(int tableType, String name, int projectId) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_NAME, COLUMN_TABLE_TYPE, COLUMN_PROJECT_ID),
                SqlUtil.createResultHandler(PropertyBean.class), name, tableType, projectId);
    }

    /**
     * Removes only the definition row; the event links and history rows are deleted by
     * deleteEventPropertyByPropertyId and by the history DAO, in an order the caller chooses.
     */
    public int deletePropertyById(int id) throws SQLException {
        return update("DELETE FROM property_define WHERE id = ?", id);
    }

    public int deleteEventPropertyByPropertyId(int id) throws SQLException {
        return update("DELETE FROM event_property WHERE property_id = ?", id);
    }

    /**
     * A blank cname falls back to name. Tries cname, then cname (1) up to cname (10), eleven
     * candidates in all: with Revenue and Revenue (1) taken, it returns Revenue (2). If all eleven
     * are taken, it throws SQLException.
     */
    private String generateUniqueCname(String cname, String name, int projectId, int tableType) throws SQLException {
        if (StringUtils.isBlank(cname)) {
            cname = name;
        }
        final int MAX_DUPLICATE_COUNT = 10;
        int i = 0;
        do {
            String tryCname = cname;
            if (i != 0) {
                tryCname = tryCname + " (" + i + ")";
            }
            PropertyBean property = getPropertyByCnameAndProjectIdAndTableType(tableType, tryCname, projectId);
            if (property == null) {
                return tryCname;
            }
        } while (++i <= MAX_DUPLICATE_COUNT);
        throw new SQLException("Too many duplicate cname");
    }

    public PropertyBean getPropertyById(int id) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_ID),
                SqlUtil.createResultHandler(PropertyBean.class), id);
    }

    public List<PropertyBean> getAllPropertyHasDict()
            throws SQLException {
        return query(String.format("SELECT * FROM %s WHERE has_dict = 1", TABLE_NAME), SqlUtil.createListResultHandler(PropertyBean.class));
    }

    /**
     * An empty set returns a new empty list before any SQL is built, so the IN clause always has
     * at least one id.
     */
    public List<Integer> getAllPropertyId(Set<Integer> projectIds) throws SQLException {
        if (projectIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The ids are joined with commas into the IN list; ColumnListHandler without arguments
        // reads the first column, which is id here.
        return query(String.format("SELECT `%s` FROM `%s` WHERE `%s` IN (%s)", COLUMN_ID, TABLE_NAME, COLUMN_PROJECT_ID, StringUtils.join(projectIds, ','))
                , new ColumnListHandler<>());
    }
}
