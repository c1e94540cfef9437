/*
 * Tracks HDFS import runs in the hdfs_importer table. Each row holds a session id, an import path,
 * JSON parameters, and separate event and profile job ids and statuses. A run is registered first,
 * and the update methods then record its job ids, statuses, counters and end time by row id.
 * Statuses are stored as enum strings, which are the values the SUCCESS checks in the read queries
 * compare against.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.db.bean.HdfsImporterBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HdfsImporterDao extends AbstractDao {
    private static final String TABLE_NAME = "hdfs_importer";
    private static final String ID = "id";
    private static final String SESSION_ID = "session_id";
    private static final String JOB_NAME = "job_name";
    private static final String PROJECT_ID = "project_id";
    private static final String IMPORT_PATH = "import_path";
    private static final String PARAMETERS = "parameters";
    private static final String COUNTER_INFO = "counter_info";
    private static final String LOG_PATH = "log_path";
    private static final String EVENT_JOB_ID = "event_job_id";
    private static final String PROFILE_JOB_ID = "profile_job_id";
    private static final String EVENT_JOB_STATUS = "event_job_status";
    private static final String PROFILE_JOB_STATUS = "profile_job_status";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";


    public Set<String> getSucceededJobImportPathSet() throws Exception {
        // For each session only the row with the highest id counts. It is kept when the event job
        // is absent or has both SUCCESS job status and SUCCESS event_data_load_status. The profile
        // job must be absent (id and status null) or SUCCESS, and at least one of the two jobs
        // must exist.
        String sql = "SELECT a.id,a.session_id, import_path FROM `" + TABLE_NAME + "` a, (SELECT `session_id`, max(`id`) AS `id` FROM `" + TABLE_NAME +
                "` GROUP BY `session_id`) b WHERE a.`session_id` = b.`session_id` " +
                "AND a.`id` = b.`id` AND (" + EVENT_JOB_ID + " IS NULL OR " + EVENT_JOB_STATUS + " = 'SUCCESS') AND " +
                "((" + PROFILE_JOB_ID + " IS NULL AND " + PROFILE_JOB_STATUS + " IS NULL) " +
                "OR " + PROFILE_JOB_STATUS + " = 'SUCCESS') AND " +
                "(" + EVENT_JOB_ID + " IS NULL OR event_data_load_status = 'SUCCESS') " +
                "AND (" + EVENT_JOB_ID + " IS NOT NULL OR " + PROFILE_JOB_ID + " IS NOT NULL)";
        List<Map<String, Object>> result = query(sql);
        // Collected into a set, so sessions that share an import path yield it once. A null result
        // gives an empty set.
        Set<String> importPathSet = new HashSet<>();
        if (result != null) {
            for (Map<String, Object> resultMap : result) {
                importPathSet.add(resultMap.get(IMPORT_PATH).toString());
            }
        }
        return importPathSet;
    }

    public Long registerHdfsImporterJobAndGetId(HdfsImporterBean item) throws Exception {
        // The parameters are serialized to JSON before binding; the returned Long comes straight
        // from insert.
        return insert(SqlUtil.getInsertQuery(TABLE_NAME, SESSION_ID, JOB_NAME, PROJECT_ID, IMPORT_PATH, PARAMETERS, START_TIME, LOG_PATH),
                item.getSessionId(), item.getJobName(), item.getProjectId(), item.getImportPath(),
                Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(item.getParameters()),
                item.getStartTime(), item.getLogPath());
    }

    public HdfsImporterBean getHdfsImporterBeanBySessionId(long sessionId) throws Exception {
        // Takes the newest row of the session whose event job status is SUCCESS.
        List<Map<String, Object>> result = query("SELECT `session_id`, `job_name`, `project_id`" +
                "FROM `" + TABLE_NAME + "` WHERE session_id = ? AND " + EVENT_JOB_STATUS + " = ? ORDER BY id DESC LIMIT 1",
                sessionId, HdfsImporterBean.HdfsImporterStatus.SUCCESS.toString());

        // Only session id, job name and project id are filled. With no matching row, result.get(0)
        // throws. The values go through toString and Long.valueOf, so any numeric type the driver
        // returns is accepted.
        HdfsImporterBean importerBean = new HdfsImporterBean();
        importerBean.setSessionId(Long.valueOf(result.get(0).get(SESSION_ID).toString()));
        importerBean.setJobName(result.get(0).get(JOB_NAME).toString());
        importerBean.setProjectId(Long.valueOf(result.get(0).get(PROJECT_ID).toString()));
        return importerBean;
    }

    public void updateCounterInfo(HdfsImporterBean item) throws Exception {
        // The counter info is stored as JSON, serialized with the same mapper as the parameters.
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, ID, COUNTER_INFO),
                Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(item.getCounterInfo()), item.getId());
    }

    public void updateEventJobIdAndStatus(HdfsImporterBean item) throws SQLException {
        // The status is stored through toString(), so SUCCESS is written as 'SUCCESS', the literal
        // the read queries match.
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, ID, EVENT_JOB_ID, EVENT_JOB_STATUS),
                item.getEventJobId(), item.getEventJobStatus().toString(), item.getId());
    }

    public void updateProfileJobIdAndStatus(HdfsImporterBean item) throws SQLException {
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, ID, PROFILE_JOB_ID, PROFILE_JOB_STATUS),
                item.getProfileJobId(), item.getProfileJobStatus().toString(), item.getId());
    }

    public void updateEventStatus(HdfsImporterBean item) throws SQLException {
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, ID, EVENT_JOB_STATUS),
                item.getEventJobStatus().toString(), item.getId());
    }

    public void updateProfileStatus(HdfsImporterBean item) throws SQLException {
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, ID, PROFILE_JOB_STATUS),
                item.getProfileJobStatus().toString(), item.getId());
    }

    /**
     * Writes only end_time; the statuses are set separately by the methods above.
     */
    public void updateEndJobTime(HdfsImporterBean item) throws SQLException {
        update(SqlUtil.getUpdateByIdQuery(TABLE_NAME, ID, END_TIME),
                item.getEndTime(), item.getId());
    }
}
