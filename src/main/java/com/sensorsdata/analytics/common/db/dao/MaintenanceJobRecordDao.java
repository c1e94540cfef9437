/*
 * Records runs of maintenance jobs in maintenance_job_record. addNewJobInstance inserts a run with
 * its config id, scheduler id, base and start times, status and progress. updateJobProgress
 * rewrites only the progress, and updateJobStatus writes the status, the current time as end time,
 * and the progress. Dates are turned into text with DEFAULT_DATETIME_FORMAT before they are
 * written.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.db.bean.MaintenanceJobRecordBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceJobRecordDao extends AbstractDao {
    private static final Logger logger = LoggerFactory.getLogger(MaintenanceJobRecordDao.class);

    public static final String TABLE_NAME = "maintenance_job_record";


    /**
     * Package-private. Lists every run for one config id, with the id formatted into the SQL as an
     * integer.
     */
    @SuppressWarnings("unused")
    List<MaintenanceJobRecordBean> getJobInstanceListByJobId(int jobConfId) throws SQLException {
        String sql = String.format(
                "SELECT * FROM `%s` WHERE job_conf_id = %d",
                TABLE_NAME, jobConfId
        );
        return query(sql, SqlUtil.createListResultHandler(MaintenanceJobRecordBean.class));
    }

    /**
     * Returns the generated key, narrowed from Long to int through intValue.
     */
    public int addNewJobInstance(MaintenanceJobRecordBean jobInstance) throws SQLException {
        String sql = String.format(
                "INSERT INTO `%s` (job_conf_id, scheduler_job_id, base_time, start_time, status, progress) " +
                "VALUES (?, ?, ?, ?, ?, ?)",
                TABLE_NAME
        );
        return insert(
                sql,
                jobInstance.getJobConfId(),
                jobInstance.getSchedulerJobId(),
                DateFormat.DEFAULT_DATETIME_FORMAT.format(jobInstance.getBaseTime()),
                DateFormat.DEFAULT_DATETIME_FORMAT.format(jobInstance.getStartTime()),
                jobInstance.getStatus(),
                jobInstance.getProgress()
        ).intValue();
    }

    /**
     * Only the status is bound as a parameter; end_time, progress and id are formatted into the
     * text. The end time is the JVM's clock at call time, not the database's now(). %f prints six
     * decimals, so 0.5 is written as 0.500000.
     */
    public int updateJobStatus(MaintenanceJobRecordBean jobInstance) throws SQLException {
        String sql = String.format(
                "UPDATE `%s` SET status=?, end_time='%s',  progress=%f WHERE id=%d",
                TABLE_NAME,
                DateFormat.DEFAULT_DATETIME_FORMAT.format(new Date()),
                jobInstance.getProgress(),
                jobInstance.getId()
        );
        return update(sql, jobInstance.getStatus());
    }

    /**
     * Changes only progress, so status and end_time keep the values they already had.
     */
    public int updateJobProgress(MaintenanceJobRecordBean jobInstance) throws SQLException {
        String sql = String.format(
                "UPDATE `%s` SET progress=%f WHERE id=%d",
                TABLE_NAME,
                jobInstance.getProgress(),
                jobInstance.getId()
        );
        return update(sql);
    }

}
