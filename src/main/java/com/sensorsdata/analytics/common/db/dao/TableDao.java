/*
 * Reads table_define rows and groups them by project and table type. getProjectWithTables loads
 * every row and builds a per-project map keyed by type, and fails if one project has two rows of
 * the same type. getProjectTablesWithType narrows that map to one chosen type per project. The
 * other methods list, look up or delete rows directly.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.project.utils.ProjectContainer;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shaded.com.google.common.base.Joiner;

public class TableDao extends AbstractDao {

    public static final String TABLE_NAME = "table_define";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_DB = "db";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_CREATE_TIME = "create_time";

    public static final String COLUMN_HDFS_PATH = "hdfs_path";

    public static final String COLUMN_TABLE_NAME = "table_name";

    public static final String COLUMN_COMMENT = "comment";

    public static final String COLUMN_PROJECT_ID = "project_id";

    public static final String COLUMN_PROPERTY_HISTORY_MAX_ID = "property_history_max_id";

    public List<TableBean> getAllTableDefines() throws SQLException {
        String sql = "SELECT * FROM " + TABLE_NAME;
        return query(sql, SqlUtil.createListResultHandler(TableBean.class));
    }

    public List<TableBean> getAllTableDefines(Set<Integer> userProjectList) throws SQLException {
        if (userProjectList.isEmpty()) {
            return new ArrayList<>();
        }
        // An empty project set returns early to avoid an IN () clause. Otherwise the ids are
        // joined with commas into the SQL text.
        String sql = "SELECT * FROM " + TABLE_NAME +" WHERE " + COLUMN_PROJECT_ID + " IN (" + Joiner.on(",").join(userProjectList) + ")";
        return query(sql, SqlUtil.createListResultHandler(TableBean.class));
    }

    public TableBean getById(int id) throws SQLException {
        // The id is concatenated into the SQL, so the query has no bound parameters.
        String sql = "SELECT * FROM " + TABLE_NAME +" WHERE " + COLUMN_ID + " = " + id ;
        return query(sql, SqlUtil.createResultHandler(TableBean.class));
    }

    public TableBean getTableByProjectAndTypeFirst(int projectId, int tableType) throws SQLException {
        String sql = "SELECT * FROM " + TABLE_NAME +" WHERE project_id=? AND type=?";
        // Matches on project_id and type, a pair that getProjectWithTables requires to be unique
        // within a project.
        return query(sql, SqlUtil.createResultHandler(TableBean.class), projectId, tableType);
    }

    public int deleteTableByProjectAndType(int projectId, int tableType) throws SQLException {
        String sql = "DELETE FROM " + TABLE_NAME +" WHERE project_id=? AND type=?";
        // Returns the affected-row count reported by update, which is 0 when the project has no
        // table of that type.
        return update(sql, projectId, tableType);
    }

    public ProjectMapContainer<Integer, TableBean> getProjectWithTables() throws SQLException, SensorsAnalyticsException {
        // Loads the table definitions of every project in one query before grouping them.
        List<TableBean> tableBeans = new TableDao().getAllTableDefines();

        ProjectMapContainer<Integer, TableBean> result = new ProjectMapContainer<>();
        for (TableBean tableBean : tableBeans) {
            Map<Integer, TableBean> tableMap = result.get(tableBean.getProjectId());
            // A project's map is created on its first row and put back into result after each row,
            // so later rows of the same project add to it.
            if (tableMap == null) {
                tableMap = new HashMap<>();
            }
            TableBean existTable = tableMap.get(tableBean.getType());
            // Two rows with the same project and type stop the whole build, and the exception
            // reports both rows.
            if (null != existTable) {
                throw new SensorsAnalyticsException(String.format("duplicate table define, table1=%s, table2=%s",
                        existTable.toString(), tableBean.toString()));
            }
            tableMap.put(tableBean.getType(), tableBean);
            result.put(tableBean.getProjectId(), tableMap);
        }
        return result;
    }

    public ProjectContainer<TableBean> getProjectTablesWithType(int type) throws SQLException, SensorsAnalyticsException {
        ProjectMapContainer<Integer, TableBean> tableMap = getProjectWithTables();
        ProjectContainer<TableBean> result = new ProjectContainer<>();
        // Projects without a table of the requested type are left out of the result rather than
        // mapped to null.
        for (Integer projectId : tableMap.keySet()) {
            TableBean tableBean = tableMap.get(projectId, type);
            if (tableBean != null) {
                result.put(projectId, tableBean);
            }
        }
        return result;
    }
}
