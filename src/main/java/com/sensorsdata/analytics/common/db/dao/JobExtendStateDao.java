package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.JobExtendStateBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class JobExtendStateDao extends AbstractDao {

    public static final String TABLE_NAME = "job_extend_state";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_PARAM = "param";

    public static final String COLUMN_STATE = "state";

    public static final String COLUMN_IS_FINISHED = "is_finished";

    public static final String COLUMN_UPDATE_TIME = "update_time";

    /**
     * Returns null without touching the database if either argument is null; otherwise it returns
     * the generated id. The QueryRunner has no DataSource, so it uses only the given connection
     * and leaves that connection open for the caller.
     */
    public Long addState(Connection connection, String param) throws SQLException {
        if (null == param || null == connection) {
            return null;
        }

        String sql = "INSERT INTO " + TABLE_NAME + " (param) VALUES (?)";

        QueryRunner qr = new QueryRunner();
        return qr.insert(connection, sql, new ScalarHandler<Long>(), param);
    }

    public JobExtendStateBean getByExtendStateId(Long id) throws SQLException {
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE id = ?";
        return query(sql, SqlUtil.createResultHandler(JobExtendStateBean.class), id);
    }

    /**
     * Overwrites the state of one row. The count of affected rows is discarded.
     */
    public void updateExtendState(int jobExtendId, String state) throws SQLException {
        String sql = "UPDATE " + TABLE_NAME + " SET state=? WHERE id=?";
        update(sql, state, jobExtendId);
    }

    /**
     * The row with the highest id is treated as the latest one.
     */
    public JobExtendStateBean getLatestExtendState() throws SQLException {
        String sql = "SELECT * FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT 1";
        return query(sql, SqlUtil.createResultHandler(JobExtendStateBean.class));
    }

}
