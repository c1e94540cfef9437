/*
 * Reads and deletes rows of physical_table_define. Each physical table points to a logical table
 * through logical_table_id and carries a table format, a wos_status and an ingest reference count.
 * Many lookups join a set of logical table ids into an IN list and optionally filter by format and
 * status; an empty set returns an empty list without a query. The project-level methods first ask
 * TableDao for logical tables and map each logical table id to its project id, then file the
 * matching physical tables under those projects.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.project.utils.ProjectContainer;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shaded.com.google.common.base.Joiner;

public class PhysicalTableDao extends AbstractDao {

    public static final String TABLE_NAME = "physical_table_define";
    /**
     * These values are compared against the table_format column.
     */
    public static final String PARQUET_TABLE_FORMAT = "PARQUET";
    public static final String KUDU_TABLE_FORMAT = "KUDU";


    /**
     * Loads every row with no filter.
     */
    public List<PhysicalTableBean> getAllPhysicalTables() throws SQLException {
        String sql = ("SELECT * FROM " + TABLE_NAME);
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class));
    }

    public List<PhysicalTableBean> getTablesByTableIds(Set<Integer> tableIds) throws SQLException {
        if (tableIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Ids are joined with ", ", so {2, 5} gives IN (2, 5).
        String inClauseToken = Joiner.on(", ").join(tableIds);
        String sql = String.format("SELECT * FROM `%s` WHERE id IN (%s)", TABLE_NAME, inClauseToken);
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class));
    }

    /**
     * Returns tables of every format and status for one logical table.
     */
    public List<PhysicalTableBean> getPhysicalTablesOfLogicalTableId(int logicalTableId) throws SQLException {
        String sql = ("SELECT * FROM " + TABLE_NAME + " WHERE logical_table_id = ?");
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class), logicalTableId);
    }

    public int deletePhysicalTableById(int physicalTableId) throws SQLException {
        String sql = ("DELETE FROM " + TABLE_NAME + " WHERE id = ?");
        // Returns the number of rows deleted, which is 0 when no row has that id.
        return update(sql, physicalTableId);
    }

    /**
     * Takes the first logical table of the given project and type from TableDao, then that table's
     * physical tables with the given format and wosStatus. A null wosStatus means any status.
     * Returns null if either step finds nothing. If several tables match, the first in list order
     * is returned, and the query has no ORDER BY.
     */
    public PhysicalTableBean getPhysicalTableByProjectId(Integer projectId, String tableFormat, String wosStatus, int tableType)  throws SQLException {
        TableDao tableDao = new TableDao();
        TableBean table = tableDao.getTableByProjectAndTypeFirst(projectId, tableType);
        if (table == null) {
            return null;
        }
        // Wraps the single id in a set so the set-based lookup can be reused.
        Set<Integer> tableIds = new HashSet<>(1);
        tableIds.add(table.getId());

        //获取该项目绑定的物理表
        List<PhysicalTableBean> physicalTables = getPhysicalTablesByLogicTableIds(tableIds, tableFormat, wosStatus);
        if (physicalTables == null || physicalTables.isEmpty()) {
            return null;
        }

        return physicalTables.get(0);
    }

    public List<PhysicalTableBean> getPhysicalTablesByLogicTableIds(Set<Integer> logicTableIds, String tableFormat, String status) throws SQLException {
        // A null status drops the wos_status condition from the query.
        return findPhysicalTablesByLogicIdsFormatStatus(logicTableIds, tableFormat, status);
    }

    public List<PhysicalTableBean> getIngestingPhysicalTablesByLogicTableIds(Set<Integer> logicTableIds) throws SQLException {
        // Returns Kudu tables in INGESTING status only.
        return findPhysicalTablesByLogicIdsFormatStatus(logicTableIds, KUDU_TABLE_FORMAT, "INGESTING");
    }

    /**
     * Unlike the format-filtered lookups, this one keeps every table format.
     */
    public List<PhysicalTableBean> getAllPhysicalTablesByLogicTableIds(Set<Integer> logicTableIds) throws SQLException {
        if (logicTableIds.isEmpty()) {
            return new ArrayList<>();
        }
        String inClauseToken = Joiner.on(", ").join(logicTableIds);
        String sql = String.format("SELECT * FROM `%s` WHERE logical_table_id IN (%s)", TABLE_NAME, inClauseToken);
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class));
    }

    public ProjectContainer<PhysicalTableBean> getAllParquetPhysicalTables() throws SQLException, SensorsAnalyticsException {
        // Uses only logical tables of type 0. The PARQUET tables are then looked up for exactly
        // those logical ids, so each one maps to a project below.
        final Map<Integer, Integer> logicTableToProjectIdMap = getLogicTableToProjectIdMap();

        final List<PhysicalTableBean> parquetTables = findPhysicalTablesByLogicIdsAndFormat(logicTableToProjectIdMap.keySet(), PARQUET_TABLE_FORMAT);
        if (parquetTables.size() != logicTableToProjectIdMap.size()) {
            String.format(
                    "Parquet table's size not equals to logic table's. parquet_size = %d, logic_table_size=%d",
                    parquetTables.size(), logicTableToProjectIdMap.size()
            );
        }

        ProjectContainer<PhysicalTableBean> projectContainer = new ProjectContainer<>();
        // Each table is stored under the project id of its logical table.
        for (PhysicalTableBean table : parquetTables) {
            projectContainer.put(logicTableToProjectIdMap.get(table.getLogicalTableId()), table);
        }

        return projectContainer;
    }

    /**
     * Kudu tables with a positive ingest reference count, keyed by project id
     */
    public Map<Integer, PhysicalTableBean> getLockedKuduTables() throws SQLException, SensorsAnalyticsException {
        // Unlike getAllParquetPhysicalTables, the Kudu query is not limited to the map's logical
        // ids. A locked table whose logical table has no project entry therefore throws instead of
        // being skipped.
        final Map<Integer, Integer> logicTableToProjectIdMap = getLogicTableToProjectIdMap();

        final List<PhysicalTableBean> kuduTables = getIngestRefPhysicalTablesByFormat(KUDU_TABLE_FORMAT);
        Map<Integer,PhysicalTableBean> projectIdTableMapping = new HashMap<>();
        for (PhysicalTableBean table: kuduTables){
            Integer projectId = logicTableToProjectIdMap.get(table.getLogicalTableId());
            if (projectId == null) {
                throw new SensorsAnalyticsException("Project not exist by logic table: " + table.toString());
            }
            // If two locked tables belong to the same project, the later one in the list replaces
            // the earlier one.
            projectIdTableMapping.put(projectId,table);
        }

        return projectIdTableMapping;
    }

    /**
     * Built from type-0 tables only, with each logical table id mapped to its project id.
     */
    private Map<Integer, Integer> getLogicTableToProjectIdMap() throws SQLException, SensorsAnalyticsException {
        TableDao tableDao = new TableDao();
        final ProjectContainer<TableBean> projectContainer = tableDao.getProjectTablesWithType(0);

        Map<Integer, Integer> logicTableToProjectId = new HashMap<>();
        for (TableBean table : projectContainer.values()) {
            logicTableToProjectId.put(table.getId(), table.getProjectId());
        }
        return logicTableToProjectId;
    }

    public List<PhysicalTableBean> getPhysicalTablesByIdAndFormat(Integer logicTableId,String tableFormat) throws SQLException {
        Set<Integer> logicTableIds = new HashSet<>(1);
        logicTableIds.add(logicTableId);
        // Wraps the single logical id in a set so the set-based format lookup can be reused.
        return findPhysicalTablesByLogicIdsAndFormat(logicTableIds, tableFormat);
    }

    private List<PhysicalTableBean> getIngestRefPhysicalTablesByFormat(String format) throws SQLException {
        // The format is written into the SQL text in double quotes rather than bound as a
        // parameter. The only caller passes KUDU_TABLE_FORMAT.
        String sql = ("SELECT * FROM " + TABLE_NAME + " WHERE ingest_refcnt > 0" + " AND table_format=\"" + format + "\"");
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class));
    }

    //扫描物理表时根据项目状态with tableFormatFilter
    private List<PhysicalTableBean> findPhysicalTablesByLogicIdsFormatStatus(Set<Integer> logicTableIds, String tableFormat, String status) throws SQLException {
        if (logicTableIds.isEmpty()) {
            return new ArrayList<>();
        }
        String inClauseToken = Joiner.on(", ").join(logicTableIds);
        // There are two SQL variants: a null status leaves out the wos_status condition.
        String sql = status == null ?
                     String.format("SELECT * FROM `%s` WHERE logical_table_id IN (%s) AND table_format=?", TABLE_NAME, inClauseToken) :
                     String.format("SELECT * FROM `%s` WHERE logical_table_id IN (%s) AND table_format=? AND wos_status=?", TABLE_NAME, inClauseToken);
        // The parameter array must match the placeholder count of the chosen SQL, which is one or
        // two.
        Object[] params = status == null ? new Object[]{tableFormat} : new Object[]{tableFormat, status};

        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class), params);
    }

    public List<PhysicalTableBean> getPhysicalTablesByFormatAndStatus(String tableFormat, String status) throws SQLException {
        // Filters by format and status across all logical tables.
        final String sql = String.format("SELECT * FROM `%s` WHERE table_format=? AND wos_status=?", TABLE_NAME);
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class), tableFormat, status);
    }

    /**
     * Same as findPhysicalTablesByLogicIdsFormatStatus with a null status, filtering by format
     * only.
     */
    private List<PhysicalTableBean> findPhysicalTablesByLogicIdsAndFormat(Set<Integer> logicTableIds, String tableFormat) throws SQLException {
        if (logicTableIds.isEmpty()) {
            return new ArrayList<>();
        }
        String inClauseToken = Joiner.on(", ").join(logicTableIds);
        String sql = String.format("SELECT * FROM `%s` WHERE logical_table_id IN (%s) AND table_format=?", TABLE_NAME, inClauseToken);
        return query(sql, SqlUtil.createListResultHandler(PhysicalTableBean.class), tableFormat);
    }
}
