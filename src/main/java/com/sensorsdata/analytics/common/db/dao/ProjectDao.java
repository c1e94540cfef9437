/*
 * Reads project rows as ProjectBean objects, building each SELECT with SqlUtil and mapping columns
 * through its bean handlers. The lookups by name and by id use single-row handlers, while the two
 * list queries return every matching row; all of them run on AbstractDao's per-call auto-commit
 * connections.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for project. Purged projects stay in the table under a name starting with ".".
 */
public class ProjectDao extends AbstractDao {

    public static final String TABLE_NAME = "project";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";
    /**
     * status of a project in use.
     */
    public static final int STATUS_ENABLED = 1;

    /**
     * Every project, purged ones included.
     */
    public List<ProjectBean> getAllProjects() throws SQLException {
        return query(SqlUtil.getSelectAllQuery(TABLE_NAME), SqlUtil.createListResultHandler(ProjectBean.class));
    }

    /**
     * Only rows whose status equals 1 are returned; a row with any other status value is left out.
     */
    public List<ProjectBean> getAllEnabledProjects() throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_STATUS),
                SqlUtil.createListResultHandler(ProjectBean.class), STATUS_ENABLED);
    }

    /**
     * Null when no project has this name.
     */
    public ProjectBean getProjectByName(String name) throws SQLException {
        // Runs SELECT * FROM `project` WHERE `name` = ?; if several rows shared a name,
        // BeanHandler would take the first one the database returns.
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_NAME),
                SqlUtil.createResultHandler(ProjectBean.class), name);
    }

    /**
     * Null when no project has this id.
     */
    public ProjectBean getProjectById(int id) throws SQLException {
        return query(SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_ID),
                SqlUtil.createResultHandler(ProjectBean.class), id);
    }
}
