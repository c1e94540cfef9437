/*
 * Creates, reads, updates and deletes page_group rows, each with a name, a user id, a project id
 * and a config. Most lookups take a set of project ids joined into an IN list, so one result can
 * span several projects. getPageGroupBean instead finds one group by name within a single project,
 * using a query built by SqlUtil. Writes take a PageGroupBean and read only the fields their
 * statement needs.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.PageGroupBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.lang3.StringUtils;

public class PageGroupDao extends AbstractDao {

    public static final String TABLE_NAME = "page_group";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PROJECT_ID = "project_id";


    /**
     * An empty set returns a new empty list without a query. The ids are joined with a bare comma,
     * so {1, 4} gives IN (1,4). The result holds only groups whose update_time is later than the
     * given time, ordered by id.
     */
    public List<PageGroupBean> getAllPageGroupByUpdateTime(Date time, Set<Integer> projectId) throws SQLException {
        if (projectId.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = String.format(
                "SELECT * FROM %s WHERE update_time > ? AND project_id IN (%s) ORDER BY ID",
                TABLE_NAME, StringUtils.join(projectId, ',')
        );
        return query(sql, SqlUtil.createListResultHandler(PageGroupBean.class), time);
    }

    public PageGroupBean getPageGroupBean(String name, int projectId) throws SQLException {
        // The column order passed to getSelectQuery must match the argument order, name then
        // projectId.
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_NAME, COLUMN_PROJECT_ID);
        return query(sql, SqlUtil.createResultHandler(PageGroupBean.class), name, projectId);
    }

    /**
     * create_time comes from the JVM clock at insert time. The id is generated by the database and
     * returned as the key.
     */
    public Long addPageGroup(PageGroupBean pageGroupBean) throws SQLException {
        String sql = "INSERT INTO `" + TABLE_NAME + "`"
                + "(`name`, `user_id`, `project_id`, `create_time`, `config`) VALUES"
                + "(?, ?, ?, ?, ?)";
        return insert(
                sql,
                pageGroupBean.getName(),
                pageGroupBean.getUserId(),
                pageGroupBean.getProjectId(),
                new Date(),
                pageGroupBean.getConfig()
        );
    }

    /**
     * This statement leaves user_id and project_id as they were; only name and config change, for
     * the row with the bean's id.
     */
    public void updatePageGroup(PageGroupBean pageGroupBean) throws SQLException {
        String sql = "UPDATE `" + TABLE_NAME + "`"
                + " SET `name` = ?, `config` = ? WHERE `id` = ?";
        update(sql, pageGroupBean.getName(), pageGroupBean.getConfig(), pageGroupBean.getId());
    }

    /**
     * The delete statement comes from SqlUtil and is keyed on the id column. The affected count is
     * discarded.
     */
    public void deletePageGroup(int pageGroupId) throws SQLException {
        String sql = SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_ID);
        update(sql, pageGroupId);
    }

    /**
     * Returns every group of the given projects, ordered by id.
     */
    public List<PageGroupBean> getAllPageGroupBean(Set<Integer> projectIds) throws SQLException {
        String sql = String.format(
                "SELECT * FROM %s WHERE project_id IN (%s) ORDER BY ID",
                TABLE_NAME, StringUtils.join(projectIds, ',')
        );
        return query(sql, SqlUtil.createListResultHandler(PageGroupBean.class));
    }

    /**
     * An empty set returns an empty list without a query. ColumnListHandler collects the first
     * column of each row, here the id.
     */
    public List<Integer> getAllPageGroupId(Set<Integer> projectIds) throws SQLException {
        if (projectIds.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = String.format(
                "SELECT id FROM `%s` WHERE `project_id` IN (%s)", TABLE_NAME, StringUtils.join(projectIds, ',')
        );
        return query(sql, new ColumnListHandler<>());
    }

}
