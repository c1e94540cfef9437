/*
 * Reads and writes session_define rows, each a named session rule with its event list, scoped to a
 * project. Lookups by name and cname also filter on the project, so the same name is resolved
 * within one project. The update-time and id queries take a set of project ids, which is written
 * into the SQL as a comma-separated list.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.SessionBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.lang3.StringUtils;

public class SessionDao extends AbstractDao {

    public static final String TABLE_NAME = "session_define";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_CNAME = "cname";

    public static final String COLUMN_SESSION_RULE = "session_rule";

    public static final String COLUMN_EVENT_LIST = "event_list";

    public static final String COLUMN_PROJECT_ID = "project_id";

    public static final String COLUMN_COMMENT = "comment";

    public static final String COLUMN_USER_ID = "user_id";

    /**
     * Returns every session of one project through SqlUtil's AND-joined select on project_id.
     */
    public List<SessionBean> getAllSessionByProjectId(int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", new String[]{COLUMN_PROJECT_ID});
        return query(sql, SqlUtil.createListResultHandler(SessionBean.class), projectId);
    }

    public SessionBean getSession(int sessionId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", new String[]{COLUMN_ID});
        return query(sql, SqlUtil.createResultHandler(SessionBean.class), sessionId);
    }

    /**
     * The name is matched together with projectId, so a lookup in one project never returns a
     * session from another.
     */
    public SessionBean getSessionByName(String name, int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", new String[]{COLUMN_NAME, COLUMN_PROJECT_ID});
        return query(sql, SqlUtil.createResultHandler(SessionBean.class), name, projectId);
    }

    public SessionBean getSessionByCname(String cname, int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", new String[]{COLUMN_CNAME, COLUMN_PROJECT_ID});
        return query(sql, SqlUtil.createResultHandler(SessionBean.class), cname, projectId);
    }

    public Long addSession(SessionBean sessionBean) throws SQLException {
        String sql = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_NAME, COLUMN_CNAME,
                COLUMN_SESSION_RULE, COLUMN_EVENT_LIST, COLUMN_PROJECT_ID, COLUMN_COMMENT, COLUMN_USER_ID);
        // Parameters follow the column order given to getInsertQuery, so changing one list without
        // the other binds values to the wrong columns.
        return insert(sql, sessionBean.getName(), sessionBean.getCname(), sessionBean.getSessionRule(),
                sessionBean.getEventList(), sessionBean.getProjectId(), sessionBean.getComment(), sessionBean.getUserId());
    }

    public void updateSession(SessionBean sessionBean) throws SQLException {
        // Only cname, session_rule, event_list and comment are rewritten; name, project_id and
        // user_id keep their stored values. The id is bound last because it fills the WHERE
        // placeholder after the SET columns.
        String sql = SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_CNAME,
                COLUMN_SESSION_RULE, COLUMN_EVENT_LIST, COLUMN_COMMENT);
        update(sql, sessionBean.getCname(), sessionBean.getSessionRule(), sessionBean.getEventList(),
                sessionBean.getComment(), sessionBean.getId());
    }

    public void deleteSession(int sessionId) throws SQLException {
        String sql = SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_ID);
        update(sql, sessionId);
    }


    public List<SessionBean> getAllSessionByUpdateTime(Date maxUpdateTime, Set<Integer> userProject) throws SQLException {
        // An empty set returns a new mutable list instead of running a query with IN ().
        if (userProject.isEmpty()) {
            return new ArrayList<>();
        }
        // String.format fills only the table name, and the project ids are concatenated into the
        // text. Only maxUpdateTime is bound, which selects rows updated strictly after it.
        String sql = String.format("SELECT * FROM %s WHERE update_time > ? AND " + COLUMN_PROJECT_ID +
                " IN (" + StringUtils.join(userProject, ',') + ")", SessionDao.TABLE_NAME);
        return query(sql, SqlUtil.createListResultHandler(SessionBean.class), maxUpdateTime);
    }

    public List<Integer> getAllSessionId(Set<Integer> projectId) throws SQLException {
        if (projectId.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = String.format("SELECT " + COLUMN_ID + " FROM `%s` " +
                "WHERE `" + COLUMN_PROJECT_ID + "` IN (%s)", SessionDao.TABLE_NAME,
                StringUtils.join(projectId, ','));
        // ColumnListHandler collects the first selected column, here id, from every row.
        return query(sql, new ColumnListHandler<>());
    }
}
