/*
 * Reads and updates maintenance_job_conf rows. getAvailableJobConfList loads the configurations
 * whose status is AVAILABLE. After a trigger, routine jobs only get their last trigger time
 * recorded, while one-time jobs are also set to COMPLETED, which takes them out of that list.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.db.bean.MaintenanceJobConfBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import shaded.com.google.common.base.Joiner;

public class MaintenanceJobConfDao extends AbstractDao {
    public static final String TABLE_NAME = "maintenance_job_conf";

    public List<MaintenanceJobConfBean> getAvailableJobConfList() throws SQLException {
        String sql = String.format("SELECT * FROM `%s` WHERE status = '%s'", TABLE_NAME, "AVAILABLE");
        return query(sql, SqlUtil.createListResultHandler(MaintenanceJobConfBean.class));
    }

    /**
     * An empty list returns 0 without a query, because IN () is not valid SQL. Ids are joined with
     * commas, so [3, 8] becomes IN (3,8). The trigger time is formatted with
     * DEFAULT_DATETIME_FORMAT and quoted inline, and the method returns the affected count.
     */
    public int completeRoutineJob(List<Integer> jobConfIds, Date triggerTime) throws SQLException {
        if (jobConfIds.isEmpty()) {
            return 0;
        }
        String sql = String.format(
                "UPDATE %s SET last_trigger_time = '%s' WHERE id IN (%s)",
                TABLE_NAME,
                DateFormat.DEFAULT_DATETIME_FORMAT.format(triggerTime),
                Joiner.on(",").join(jobConfIds)
        );
        return update(sql);
    }

    /**
     * Does the same as completeRoutineJob, including the empty-list return of 0, and also sets the
     * status to COMPLETED.
     */
    public int completeOneTimeJob(List<Integer> jobConfIds, Date triggerTime) throws SQLException {
        if (jobConfIds.isEmpty()) {
            return 0;
        }
        String sql = String.format(
                "UPDATE %s SET status = 'COMPLETED', last_trigger_time = '%s' WHERE id IN (%s)",
                TABLE_NAME,
                DateFormat.DEFAULT_DATETIME_FORMAT.format(triggerTime),
                Joiner.on(",").join(jobConfIds)
        );
        return update(sql);
    }

}
