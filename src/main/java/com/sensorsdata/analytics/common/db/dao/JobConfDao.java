/*
 * Reads and creates rows of the job_conf table, which holds scheduled job definitions. Two lookups
 * each fetch one column for a job id and throw a plain Exception when no usable row comes back.
 * The insert sets every column except name, cron time and command to fixed defaults and returns
 * the generated key. All statements run through the query and insert helpers inherited from
 * AbstractDao.
 */
package com.sensorsdata.analytics.common.db.dao;

import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.ScalarHandler;

public class JobConfDao extends AbstractDao {

    /**
     * These constants are the exact column names. They are used both to build SQL and as keys into
     * the result maps, so renaming one changes the query and the map lookup together.
     */
    public static final String TABLE_NAME = "job_conf";
    public static final String COLUMN_ID = "jobId";
    public static final String COLUMN_JOB_NAME = "jobName";
    public static final String COLUMN_JOB_DESC = "jobDesc";
    public static final String COLUMN_CRON_TIME = "cronTime";
    public static final String COLUMN_EXECUTE_MODE = "executeMode";
    public static final String COLUMN_EXECUTE_CMD = "executeCmd";
    public static final String COLUMN_RETRY_TIMES = "retryTimes";
    public static final String COLUMN_RETRY_INTERVAL = "retryInterval";
    public static final String COLUMN_TIME_OUT = "timeout";
    public static final String COLUMN_KILL_AFTER_TIMEOUT = "killAfterTimeout";
    public static final String COLUMN_ALARM_AFTER_TIMEOUT = "alarmAfterTimeout";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_SEQUENCE_FORCE_SUCCESS = "sequenceForceSuccess";
    public static final String COLUMN_INUSE = "inUse";
    public static final String COLUMN_UPSTREAM_TASKS = "upstreamTasks";
    public static final String COLUMN_LAST_MODIFY_TIME = "lastModifyTime";

    /**
     * Binds the id as a parameter and requires exactly one matching row. Zero rows, two or more
     * rows, or a null result all throw, and the message carries the row count and the raw result
     * list.
     */
    public String getJobCronById(int jobId) throws Exception {
        String sql = "SELECT " + COLUMN_CRON_TIME +
                " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_ID + " = ?";
        List<Map<String, Object>> results = query(sql, jobId);
        // The null check runs before size() is called, and the message then reports a count of 0.
        if (results == null || results.size() != 1) {
            throw new Exception(
                    String.format(
                            "find %d cron from id %s: %s",
                            results == null ? 0 : results.size(),
                            jobId,
                            results
                    )
            );
        }
        // The cast assumes the driver returns the cron column as a String. The key must match the
        // column name exactly as it appears in the row map.
        return (String) results.get(0).get(COLUMN_CRON_TIME);
    }

    /**
     * The id is formatted into the SQL as a quoted literal, so 7 becomes '7'. Unlike
     * getJobCronById, several matching rows do not fail here: the first row wins.
     */
    public String getJobNameByJobId(Integer jobId) throws Exception {
        String sql = String.format("SELECT " + COLUMN_JOB_NAME + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = '%s'", jobId);
        List<Map<String, Object>> results = query(sql);
        if (results == null || results.isEmpty()) {
            throw new Exception(
                    String.format(
                            "failed to get jobConf, jobId=%d", jobId));
        }
        return (String)results.get(0).get(COLUMN_JOB_NAME);
    }

    /**
     * Creates a job with defaults: SYNC mode, 3 retries with interval 5, timeout 15*60 = 900, no
     * kill but an alarm after timeout, sequence 1, in use, and an empty upstream list.
     * lastModifyTime is not written here.
     */
    public Long newJobConf(String jobName, String cronTime, String executeCmd) throws Exception {
        // Fixed description stored with every job created by this method.
        String jobDesc = "\u4f8b\u884c\u5206\u7fa4";
        String executeMode = "SYNC";
        Integer retryTimes = 3;
        Integer retryInterval = 5;
        Integer timeout = 15 * 60;
        Integer killAfterTimeout = 0;
        Integer alarmAfterTimeout = 1;
        Integer sequence = 1;
        Integer sequenceForceSuccess = 0;
        Integer inUse = 1;
        String upstreamTasks = "";

        // The 14 column names, the 14 placeholders and the 14 array values passed to insert must
        // stay in the same order. Adding a column means editing all three.
        String sql = "INSERT INTO "
                + JobConfDao.TABLE_NAME
                + " (" + JobConfDao.COLUMN_JOB_NAME
                + ", " + JobConfDao.COLUMN_JOB_DESC
                + ", " + JobConfDao.COLUMN_CRON_TIME
                + ", " + JobConfDao.COLUMN_EXECUTE_MODE
                + ", " + JobConfDao.COLUMN_EXECUTE_CMD
                + ", " + JobConfDao.COLUMN_RETRY_TIMES
                + ", " + JobConfDao.COLUMN_RETRY_INTERVAL
                + ", " + JobConfDao.COLUMN_TIME_OUT
                + ", " + JobConfDao.COLUMN_KILL_AFTER_TIMEOUT
                + ", " + JobConfDao.COLUMN_ALARM_AFTER_TIMEOUT
                + ", " + JobConfDao.COLUMN_SEQUENCE
                + ", " + JobConfDao.COLUMN_SEQUENCE_FORCE_SUCCESS
                + ", " + JobConfDao.COLUMN_INUSE
                + ", " + JobConfDao.COLUMN_UPSTREAM_TASKS
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // ScalarHandler reads the first column of the generated-keys result, which is the new
        // row's id, as a Long.
        return insert(sql, new ScalarHandler<Long>(), new Object[] {
                jobName, jobDesc, cronTime, executeMode, executeCmd,
                retryTimes, retryInterval, timeout, killAfterTimeout,
                alarmAfterTimeout, sequence, sequenceForceSuccess,
                inUse, upstreamTasks
        });
    }
}
