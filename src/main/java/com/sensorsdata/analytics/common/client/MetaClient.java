/*
 * Reads and writes a metadata database through a shared connection pool, using MySQL-style SQL
 * such as REPLACE INTO and ON DUPLICATE KEY UPDATE. Low-level helpers wrap commons-dbutils
 * QueryRunner calls in a retry loop, and every domain method builds its SQL and goes through one
 * of them. The domain methods keep per-partition row counts, split numbers and stability flags in
 * table_partition, and read table, event and property definitions. They also write alarms and
 * scheduler commands, and read ingest progress. The pool is a static resource: the public
 * constructors start it and close tears it down, so it must be started before any query runs.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.JobExtendStateDao;
import com.sensorsdata.analytics.common.error.SchemaErrorException;
import com.sensorsdata.analytics.common.metadata.TableInfo;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.google.common.base.Joiner;

public class MetaClient {

  private final static Logger logger = LoggerFactory.getLogger(MetaClient.class);
  /**
   * Retries after the first attempt: the single-statement helpers try up to four times in all,
   * while batchModify tries RETRY_TIMES times in total.
   */
  private final static int RETRY_TIMES = 3;
  /**
   * Formats commit times and job baseTime values as yyyy-MM-dd HH:mm:ss; it is a public instance
   * field, not a static one.
   */
  public final DateTimeFormatter simpleDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  private final static String ROW_COUNT = "row_count";
  private static final String JOB_ID = "jobId";
  private static final String EVENT_BUCKET = "event_bucket";
  private static final String PROJECT_ID = "project_id";
  private static final String RETRY_MAX_TIMES_FAIL = "retry touch max, fail";
  /**
   * Alarm content longer than this many characters is cut to this length before insert.
   */
  private static final int ALARM_CONTENT_MAX_SIZE = 60000;

  /**
   * Initialises the static connection pool; the other constructors exist to skip this step.
   */
  public MetaClient() throws Exception {
    MetaConnectionPool.init();
  }

  /**
   * With isTest true no pool is set up, so any query from this instance depends on the pool being
   * started elsewhere.
   */
  public MetaClient(boolean isTest) throws Exception {
    if (!isTest) {
      MetaConnectionPool.init();
    }
  }

  /**
   * The String argument is ignored; it only gives this constructor a signature distinct from the
   * others, with no pool initialisation and no checked exception.
   */
  protected MetaClient(String nothrow) {
    // do nothing
  }

  /**
   * It doesn't throw any exceptions
   */
  public static MetaClient createNoThrow() {
    return new MetaClient("");
  }

  /**
   * Acts on the pool through a static call, not on per-instance state.
   */
  public void close() {
    MetaConnectionPool.destroy();
  }

  /**
   * Trace: attempts run with retry 0, 1, 2 and 3; failures at 0 to 2 are logged as warnings and
   * retried, and a failure at retry 3 is logged and rethrown, so four attempts in all. Each
   * attempt builds a new QueryRunner over the data source, which opens and closes its own
   * connection per call.
   */
  protected int update(String sql, Object ... params) throws SQLException {
    for (int retry = 0; ; retry++) {
      try {
        QueryRunner queryRunner = new QueryRunner(MetaConnectionPool.getDataSource());
        return queryRunner.update(sql, params);
      } catch (SQLException e) {
        if (retry < RETRY_TIMES) {
          logRetryWarning(sql, retry, e);
        } else {
          logger.error(RETRY_MAX_TIMES_FAIL, e);
          throw e;
        }
      }
    }
  }

  public int update(String sql) throws SQLException {
    // Casting null to Object[] selects the varargs overload with no bind parameters, rather than
    // one null parameter.
    return update(sql, (Object[])null);
  }

  public List<Map<String, Object>> query(String sql) throws SQLException {
    return query(sql, new MapListHandler());
  }

  public List<Map<String, Object>> query(String sql, Object ... params) throws SQLException {
    return query(sql, new MapListHandler(), params);
  }

  /**
   * MapHandler returns only the first row as a column-name map, or null when the result set is
   * empty.
   */
  protected Map<String, Object> queryFirstRecord(String sql, Object ... params) throws SQLException {
    return query(sql, new MapHandler(), params);
  }

  protected <T> T query(String sql, ResultSetHandler<T> rsh) throws SQLException {
    return query(sql, rsh, (Object[])null);
  }

  /**
   * Same four-attempt retry rule as update; the handler decides the shape of the result.
   */
  protected <T> T query(String sql, ResultSetHandler<T> rsh, Object ... params)
      throws SQLException {
    for (int retry = 0; ; retry++) {
      try {
        QueryRunner queryRunner = new QueryRunner(MetaConnectionPool.getDataSource());
        return queryRunner.query(sql, rsh, params);
      } catch (SQLException e) {
        if (retry < RETRY_TIMES) {
          logRetryWarning(sql, retry, e);
        } else {
          logger.error(RETRY_MAX_TIMES_FAIL, e);
          throw e;
        }
      }
    }
  }

  /**
   * Each inner array of params is one row of bind values; the handler reads the generated keys of
   * the batch.
   */
  protected <T> T insertBatch(String sql, ResultSetHandler<T> rsh, Object [][] params)
      throws SQLException {
    for (int retry = 0; ; retry++) {
      try {
        QueryRunner queryRunner = new QueryRunner(MetaConnectionPool.getDataSource());
        return queryRunner.insertBatch(sql, rsh, params);
      } catch (SQLException e) {
        if (retry < RETRY_TIMES) {
          logRetryWarning(sql, retry, e);
        } else {
          logger.error(RETRY_MAX_TIMES_FAIL, e);
          throw e;
        }
      }
    }
  }

  /**
   * ScalarHandler reads the first column of the first generated-key row.
   */
  protected Long insertBatch(String sql, Object[][] params) throws SQLException {
    return insertBatch(sql, new ScalarHandler<>(), params);
  }

  /**
   * Returns what the handler reads from the generated keys; with ScalarHandler this is the new
   * auto-increment id.
   */
  protected <T> T insert(String sql, ResultSetHandler<T> rsh, Object ... params) throws SQLException {
    for (int retry = 0; ; retry++) {
      try {
        QueryRunner queryRunner = new QueryRunner(MetaConnectionPool.getDataSource());
        return queryRunner.insert(sql, rsh, params);
      } catch (SQLException e) {
        if (retry < RETRY_TIMES) {
          logRetryWarning(sql, retry, e);
        } else {
          logger.error(RETRY_MAX_TIMES_FAIL, e);
          throw e;
        }
      }
    }
  }

  private void logRetryWarning(String sql, int retry, SQLException e) {
    logger.warn("run sql:{} fail,retry {} time", sql, retry, e);
  }

  protected Long insert(String sql, final Object ... params) throws SQLException {
    return insert(sql, new ScalarHandler<>(), params);
  }

  /**
   * Unlike the other helpers this takes its own connection and turns auto-commit off, so the whole
   * batch commits or rolls back as one unit. The loop runs RETRY_TIMES attempts in total, then
   * rethrows the last failure. The finally block turns auto-commit back on before close, so the
   * connection goes back to the pool in its normal mode.
   */
  protected void batchModify(String sql, Object[][] parameters) throws SQLException {
    SQLException lastException = null;
    for (int retry = 0; retry < RETRY_TIMES; retry++) {
      QueryRunner queryRunner = new QueryRunner();
      Connection conn = MetaConnectionPool.getConnection();
      conn.setAutoCommit(false);
      try {
        queryRunner.batch(conn, sql, parameters);
        conn.commit();
        return;
      } catch (SQLException e) {
        lastException = e;
        DbUtils.rollback(conn);
        logger.warn("run sql:" + sql + " fail,retry " + retry + " time", e);
      } finally {
        conn.setAutoCommit(true);
        conn.close();
      }
    }
    logger.error(RETRY_MAX_TIMES_FAIL);
    throw lastException;
  }

  /**
   * REPLACE INTO deletes any row with the same key and inserts a new one, so columns not listed
   * here, such as counter_content, come back at their defaults.
   */
  public void replaceHadoopJobId(String schedule_job_id, String hadoop_job_id) throws SQLException {
    String sql = "replace into hadoop_job_record(scheduler_job_record_id, hadoop_job_id) values(?, ?)";
    update(sql, Integer.parseInt(schedule_job_id), hadoop_job_id);
  }

  /**
   * schedulerJobId must parse as an int, otherwise NumberFormatException is thrown before any SQL
   * runs.
   */
  public void writeHadoopJobCounter(String schedulerJobId, String hadoopJobId, String counterContent) throws SQLException {
    String sql = "replace into hadoop_job_record(scheduler_job_record_id, hadoop_job_id, counter_content) values(?, ?, ?)";
    update(sql, Integer.parseInt(schedulerJobId), hadoopJobId, counterContent);
  }

  /**
   * Builds one multi-row insert. Each map entry becomes a tuple of table id, the day and bucket
   * that PartitionUtil parses from the partition string, the current time, storage type 0, status
   * and the count. On a key clash the count is added to the existing row_count, and status is left
   * as it was. Example: tableId 5, status 1, count 100 gives the tuple (5, day, bucket, "time", 0,
   * 1, 100). Tuples are gathered in a Set, so identical tuple strings collapse into one.
   */
  public void updatePartitions(int tableId, Map<String, Long> partitions, int status) throws SQLException {
    // An empty map returns at once, since an empty VALUES list would not be valid SQL.
    if (partitions.isEmpty()) {
      return;
    }
    final String updateTime = DateFormat.DEFAULT_DATETIME_FORMAT.format(System.currentTimeMillis());
    String insertValues = Joiner.on(", ").join(partitions.entrySet().stream().map(
        (Map.Entry<String, Long> entry) ->
            String.format("(%d, %d, %d, \"%s\", 0, %d, %d)", tableId, PartitionUtil.getDayBucketPairByPartitionStatement(entry.getKey()).left,
                          PartitionUtil.getDayBucketPairByPartitionStatement(entry.getKey()).right, updateTime, status, entry.getValue())
    ).collect(Collectors.toSet()));
    String sql = String
        .format("insert into table_partition(`table_id`, `day`, `event_bucket`, `update_time`, `storage_type`, `status`, `row_count`) values %s on duplicate key update update_time=\"%s\", row_count=row_count+values(row_count)",
                insertValues, updateTime);
    logger.info(sql);
    update(sql);
  }

  /**
   * Same tuple layout as updatePartitions, but the caller gives storageType, and on a key clash
   * row_count is replaced by the new value (values(row_count)) instead of being added to.
   */
  public void setPartitionsRowCount(int tableId, int storageType, Map<String, Long> partitionToRowCountMap, int status) throws SQLException {
    if (partitionToRowCountMap.isEmpty()) {
      return;
    }
    final String updateTime = DateFormat.DEFAULT_DATETIME_FORMAT.format(System.currentTimeMillis());
    String insertValues = Joiner.on(", ").join(partitionToRowCountMap.entrySet().stream().map(
        (Map.Entry<String, Long> entry) ->
            String.format("(%d, %d, %d, \"%s\", %d, %d, %d)", tableId, PartitionUtil.getDayBucketPairByPartitionStatement(entry.getKey()).left,
                          PartitionUtil.getDayBucketPairByPartitionStatement(entry.getKey()).right, updateTime, storageType, status, entry.getValue())
    ).collect(Collectors.toSet()));
    String sql = String
        .format("insert into table_partition(`table_id`, `day`, `event_bucket`, `update_time`, `storage_type`, `status`, `row_count`) values %s on duplicate key update update_time=\"%s\", row_count=values(row_count)",
                insertValues, updateTime);
    logger.info(sql);
    update(sql);
  }

  /**
   * Single-partition form of updatePartitions: on a key clash it adds rowCount to the stored
   * row_count and refreshes update_time, leaving status and storage_type unchanged.
   */
  public void updatePartition(int tableId, String partition, int storageType, int status, long rowCount) throws SQLException {
    final String updateTime = DateFormat.DEFAULT_DATETIME_FORMAT.format(System.currentTimeMillis());
    String sql = String
        .format("insert into table_partition(`table_id`, `day`, `event_bucket`, `update_time`, `storage_type`, `status`, `row_count`)"
                + " values(%d, %d, %d, \"%s\", %d, %d, %d) ON DUPLICATE KEY UPDATE update_time=\"%s\", row_count=row_count+%d", tableId,
                PartitionUtil.getDayBucketPairByPartitionStatement(partition).left, PartitionUtil.getDayBucketPairByPartitionStatement(partition).right,
                updateTime, storageType, status, rowCount, updateTime, rowCount);
    logger.info(sql);
    update(sql);
  }

  /**
   * Both day bounds are inclusive.
   */
  public void updatePartitionToStable(int tableId, int beginDay, int endDay)
      throws SQLException {
    String sql = String
        .format("update table_partition set is_stable = 1 where table_id = %d AND day >= %d AND day <= %d",
            tableId, beginDay, endDay);
    update(sql);
  }

  /**
   * 按 EventBucket 更新 Split Num（仅更新 split_num 为 0 的分区）
   */
  public void updatePartitionSplitNumInRange(int tableId, int scanDays, int endDay, Map<Integer, Integer> eventBucketAndSplitNumMap)
      throws SQLException {
    Object[][] argsArray = new Object[eventBucketAndSplitNumMap.size()][];
    int i = 0;
    for (Map.Entry<Integer, Integer> entry: eventBucketAndSplitNumMap.entrySet()) {
      argsArray[i] = new Object[4];
      argsArray[i][0] = entry.getValue();
      argsArray[i][1] = tableId;
      argsArray[i][2] = entry.getKey();
      argsArray[i][3] = endDay - scanDays;
      i++;
    }

    String sql = "update table_partition set split_num=? where table_id=? AND event_bucket=? AND day >= ? AND split_num=0;";
    batchModify(sql, argsArray);
  }

  public void updatePartitionSplitNumByDayBucket(int tableId, int day, int bucketId, int splitNum)
      throws SQLException {
    String sql = String
        .format("update table_partition set split_num = %d where table_id = %d AND day = %d AND event_bucket = %d",
            splitNum, tableId, day, bucketId);
    update(sql);
  }

  /**
   * Removes every bucket and storage type of that day for the table and returns the number of rows
   * deleted.
   */
  public int deletePartitionByTableIdDayIdCluster(int tableId, long dayId)
      throws SQLException {
    return update("DELETE FROM table_partition WHERE table_id=" + tableId + " AND day=" + dayId);
  }

  /**
   * Only storage type 0 is read; null means no such partition row, and row_count is cast to Long,
   * as a BIGINT column is returned.
   */
  public Long getPartitionRowCount(int tableId, String partition)
      throws SQLException {
    Map<String, Object> result = queryFirstRecord(
        "SELECT row_count FROM table_partition WHERE table_id=? AND day=? AND event_bucket=? AND storage_type=?",
        tableId, PartitionUtil.getDayBucketPairByPartitionStatement(partition).left,
        PartitionUtil.getDayBucketPairByPartitionStatement(partition).right,
        0);
    if (result == null) {
      return null;
    } else {
      return (Long) result.get(ROW_COUNT);
    }
  }

  /**
   * Reads up to 10000 (day, bucket) rows of storage type 0 updated within the last
   * maxPartitionRetentionDay days.
   */
  public List<Pair<Integer, Integer>> getNeedMergeDayIdList(int tableId, int maxPartitionRetentionDay)
      throws SQLException {
    List<Map<String, Object>> results = query("SELECT day, event_bucket FROM table_partition "
                                              + "WHERE table_id=? AND storage_type=? AND update_time >= now() - interval ? day "
                                              + "ORDER BY 1 DESC, 2 LIMIT 10000", tableId,
                                              0, maxPartitionRetentionDay);
    if (results == null) {
      return new ArrayList<>();
    }

    List<Pair<Integer, Integer>> dayBucketIdPairList = new ArrayList<>();
    for (Map<String, Object> row : results) {
      int day = Integer.parseInt(row.get("day").toString());
      int bucketId = Integer.parseInt(row.get(EVENT_BUCKET).toString());
      dayBucketIdPairList.add(Pair.of(day, bucketId));
    }
    // Pair compares left, then right, so the reverse sort orders by day descending and then bucket
    // descending, unlike the SQL's ascending bucket order. Example: (12,1), (12,3), (11,2) become
    // (12,3), (12,1), (11,2).
    Collections.sort(dayBucketIdPairList, Collections.reverseOrder());
    return dayBucketIdPairList;
  }

  /**
   * Reads at most 1000 stable rows, newest day first, and groups them as day to bucket to
   * row_count. The returned TreeMaps are ordered ascending by day and bucket.
   */
  public Map<Integer, Map<Integer, Long>> getStableDayBucketRowCount(int tableId, int days)
      throws SQLException {
    List<Map<String, Object>> results = query("SELECT day, event_bucket, row_count FROM table_partition "
                                              + "WHERE table_id=? AND storage_type=? AND is_stable = 1 "
                                              + "ORDER BY 1 DESC, 2 LIMIT 1000", tableId,
                                              0);
    if (null == results) {
      logger.debug("getStableDayBucketRowCount return null result");
      return null;
    }

    Map<Integer, Map<Integer, Long>> dataMap = new TreeMap<>();
    long rowCount = 0;
    int count = 0;
    for (Map<String, Object> row : results) {
      // count is the number of distinct days put into the map so far; the loop stops once it
      // reaches days.
      if (count >= days) {
        break;
      }
      rowCount = (long) row.get(ROW_COUNT);
      int day = Integer.parseInt(row.get("day").toString());
      int bucketId = Integer.parseInt(row.get(EVENT_BUCKET).toString());
      if (null == dataMap.get(day)) {
        dataMap.put(day, new TreeMap<>());
        dataMap.get(day).put(bucketId, rowCount);
        count++;
      } else {
        dataMap.get(day).put(bucketId, rowCount);
      }
    }

    return dataMap;
  }

  /**
   * Same grouping as getStableDayBucketRowCount, over the inclusive day range with no stability
   * filter and no day limit beyond the 1000-row cap.
   */
  public Map<Integer, Map<Integer, Long>> getRowCountByDayRange(int tableId, int beginDay, int endDay)
      throws SQLException {
    List<Map<String, Object>> results = query(String.format("SELECT day, event_bucket, row_count FROM table_partition "
                                                            + "WHERE table_id=%d AND storage_type=%d AND day >= %d AND  day <= %d "
                                                            + "ORDER BY 1 DESC, 2 LIMIT 1000", tableId,
                                                            0, beginDay, endDay));
    if (null == results) {
      return null;
    }
    Map<Integer, Map<Integer, Long>> dataMap = new TreeMap<>();
    long rowCount = 0;
    for (int count = 0; count < results.size(); count++) {
      rowCount = (long) results.get(count).get(ROW_COUNT);
      int day = Integer.parseInt(results.get(count).get("day").toString());
      int bucketId = Integer.parseInt(results.get(count).get("event_bucket").toString());
      if (null == dataMap.get(day)) {
        dataMap.put(day, new TreeMap<>());
        dataMap.get(day).put(bucketId, rowCount);
      } else {
        dataMap.get(day).put(bucketId, rowCount);
      }
    }
    return dataMap;
  }

  /**
   * Sums row_count per day from beginDay onward and returns the day with the largest total, or -1
   * when no rows match.
   */
  public int getMaxRowCountDayIdByRange(int tableId, int beginDay) throws SQLException {
    List<Map<String, Object>> results = query(String.format("SELECT day, SUM(row_count) AS sum FROM table_partition "
                                                            + "WHERE table_id=%d AND storage_type=%d AND day >= %d "
                                                            + "GROUP BY 1 ORDER BY 2 DESC limit 1", tableId,
                                              0, beginDay));
    if (null != results && !results.isEmpty()) {
      int day = Integer.parseInt(results.get(0).get("day").toString());
      return day;
    }
    return -1;
  }

  /**
   * Returns up to 100 bucket ids of storage type 0 for the day, in ascending order.
   */
  public List<Integer> getBucketIdList(int tableId, int day) throws SQLException {
    List<Map<String, Object>> results = query(String.format("SELECT event_bucket FROM table_partition "
                                                            + "WHERE table_id=%d AND storage_type=%d AND day = %d ORDER BY 1 LIMIT 100",
                                                            tableId, 0, day));
    if (null == results) {
      return new ArrayList<>();
    }
    List<Integer> bucketIdList = new ArrayList<>();
    for (Map<String, Object> row : results) {
      int bucketId = Integer.parseInt(row.get(EVENT_BUCKET).toString());
      bucketIdList.add(bucketId);
    }
    return bucketIdList;
  }

  /**
   * Only the first (newest) row is used, so the result is the highest stable day, or 0 when no
   * partition is stable.
   */
  public Integer getMaxStableDayId(int tableId) throws SQLException {
    List<Map<String, Object>> results = query("SELECT day FROM table_partition "
                                              + "WHERE table_id=? AND storage_type=? AND is_stable = 1 "
                                              + "ORDER BY day DESC LIMIT 10", tableId,
                                              0);
    if (null == results) {
      return null;
    }

    int maxDayId = 0;
    if (!results.isEmpty()) {
      maxDayId = Integer.valueOf(results.get(0).get("day").toString());
    }
    return maxDayId;
  }

  /**
   * Returns (split_num, stability flag) for one partition of storage type 0, or null when it has
   * no row.
   */
  public MutablePair<Integer, Integer> getPartitionSplitNumAndStability(int tableId, int day, int bucketId)
      throws SQLException {
    List<Map<String, Object>> results = query(String.format("SELECT split_num, is_stable FROM table_partition "
                                                            + "WHERE table_id=%d AND storage_type=%d AND day = %d AND event_bucket = %d",
                                                            tableId, 0, day, bucketId));
    if (null == results || results.isEmpty()) {
      return null;
    }
    int splitNum = 0;
    int isStable = 0;

    //noinspection Duplicates
    splitNum = Integer.valueOf(results.get(0).get("split_num").toString());
    // The flag is 1 only when the column's string form equals "true" in any case; any other form
    // leaves it 0.
    if (results.get(0).get("is_stable").toString().equalsIgnoreCase("true")) { //MySQL "true" -> 1
      isStable = 1;
    }

    return MutablePair.of(splitNum, isStable);
  }

  /**
   * type selects the table_define row: getEventTableInfo passes 0 and getProfileTableInfo passes
   * 1. Returns null when no row matches; with several matches the first row returned is used.
   */
  public TableInfo getTableInfo(int type, int projectId) throws SQLException {
    Map<String, Object> result = queryFirstRecord("SELECT id, db, hdfs_path, table_name, project_id FROM table_define "
                                                  + "WHERE type = ? AND project_id = ?", type, projectId);
    if (result == null) {
      logger.error("Get id from table_define for type={} fail", type);
      return null;
    }
    int tableId = (int) result.get("id");
    String tableName = (String) result.get("table_name");
    String dbName = (String) result.get("db");
    String tableDir = (String) result.get("hdfs_path");
    return new TableInfo(tableId, tableName, dbName, tableDir, projectId);
  }

  public TableInfo getProfileTableInfo(int projectId) throws SQLException {
    return getTableInfo(1, projectId);
  }

  public TableInfo getEventTableInfo(int projectId) throws SQLException {
    return getTableInfo(0, projectId);
  }

  /**
   * The host is this machine's canonical name, or "unknown" if the lookup throws. Example: 70000
   * characters of content are cut to the first 60000. Status is always written as SUBMITTED, with
   * sendTime as the current time.
   */
  public void writeAlarmIntoMysql(String moduleType, String roleType, String level, String title, String content)
      throws SQLException {
    String hostName;
    try {
      hostName = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (Exception e) {
      hostName = "unknown";
    }

    if (content.length() > ALARM_CONTENT_MAX_SIZE) {
      content = content.substring(0, ALARM_CONTENT_MAX_SIZE);
    }

    String sql = "INSERT INTO `monitor_alarm_messages` (`moduleType`, `roleType`, `host`, `level`, `title`, `content`, `alarmStatus`, `sendTime`)"
        + "VALUES(?, ?, ?, ?, ?, ?, \"SUBMITTED\", ?);";
    update(sql, moduleType, roleType, hostName, level, title, content, new Date());
  }

  /**
   * Returns event name to property name to data_type for event-table properties (table_type 0) of
   * the project. The first query maps event ids to names; the second joins properties to their
   * events.
   */
  public Map<String, Map<String, Integer>> getEventPropertyType(int projectId)
      throws SQLException, SchemaErrorException {

    Map<Integer, String> eventIdMap = new HashMap<>();
    List<Map<String, Object>> eventResultSet = query("SELECT id, name FROM event_define WHERE project_id = ?", projectId);

    for (Map<String, Object> eventRow : eventResultSet) {
      String eventName = (String) eventRow.get("name");
      eventIdMap.put((int) eventRow.get("id"), eventName);
    }


    List<Map<String, Object>> propertyTypeResultSet = query(
        "SELECT e.event_id, p.name, p.data_type FROM property_define p "
            + "LEFT OUTER JOIN event_property e ON p.id = e.property_id "
            + "WHERE p.table_type = 0 AND p.project_id = ?", projectId);

    Map<String, Map<String, Integer>> eventPropertyTypeMapper = new HashMap<>();
    String eventName = null;
    for (Map<String, Object> row : propertyTypeResultSet) {
      Integer eventId = (Integer) row.get("event_id");
      // The LEFT OUTER JOIN yields a null event_id for a property that has no event_property row.
      if (eventId == null) {
        //event_id is null, then the type is 'anything'.
        eventName = "$Anything";
      } else {
        // An event_id missing from this project's event_define is treated as a schema error and
        // stops the whole build.
        if (!eventIdMap.containsKey(eventId)) {
          String errMsg = String.format("can not find event_name for event_id:%d", eventId);
          logger.error(errMsg);
          throw new SchemaErrorException(errMsg);
        } else {
          eventName = eventIdMap.get(eventId);
        }
      }

      if (!eventPropertyTypeMapper.containsKey(eventName)) {
        eventPropertyTypeMapper.put(eventName, new HashMap<>());
      }
      String propName = (String) row.get("name");
      Integer propType = (Integer) row.get("data_type");
      // If one event lists the same property name twice, the later row overwrites the earlier one.
      eventPropertyTypeMapper.get(eventName).put(propName, propType);
    }

    return eventPropertyTypeMapper;
  }

  /**
   * Maps event name to bucket_id for the project; a repeated name keeps the last row read.
   */
  public Map<String, Integer> getEventBucketId(int projectId) throws SQLException {
    String sql = "select name, bucket_id from event_define where project_id = ?";
    List<Map<String, Object>> results = query(sql, projectId);
    Map<String, Integer> bucketIdMap = new HashMap<>();
    for (Map<String, Object> row : results) {
      Integer bucketId = (Integer) row.get("bucket_id");
      bucketIdMap.put((String) row.get("name"), bucketId);
    }
    return bucketIdMap;
  }

  /**
   * select all project ids.
   */
  public List<Integer> selectAllProjectId() throws SQLException {
    // Reads every project regardless of status; getProjectIds keeps only status 1.
    String sql = "SELECT id FROM project";
    List<Integer> projectIdList = new ArrayList<>();
    List<Map<String, Object>> result = query(sql);
    for (Map<String, Object> row : result) {
      projectIdList.add((Integer) row.get("id"));
    }

    return projectIdList;
  }

  /**
   * The ids are joined with commas straight into the IN list, so an empty list yields IN (). Rows
   * with a nonzero virtual flag are excluded.
   */
  public List<Map<String, Object>> selectAllEventDefineByProjectIdList(List<Integer> projectIdList) throws SQLException {
    return query(String.format("SELECT * FROM event_define WHERE project_id IN (%s) "
                               + "AND `virtual`=0", Joiner.on(",").join(projectIdList)), new MapListHandler());
  }

  public List<Map<String, Object>> selectAllTableDefineByProjectIdList(List<Integer> projectIdList) throws SQLException {
    return query(String.format("SELECT * FROM table_define WHERE project_id IN (%s)", Joiner.on(",").join(projectIdList)),
                 new MapListHandler());
  }

  /**
   * Reaches the project through the logical table: only physical tables whose logical_table_id
   * points to a table_define row in one of the projects are returned.
   */
  public List<Map<String, Object>> selectAllPhysicalTableDefineByProjectIdList(List<Integer> projectIdList) throws SQLException {
    return query(String.format("SELECT a.* FROM physical_table_define AS a, table_define AS b "
                               + "WHERE a.logical_table_id = b.id AND b.project_id IN (%s)",
                               Joiner.on(",").join(projectIdList)), new MapListHandler());
  }

  public List<Map<String, Object>> selectAllPropertyDefineByProjectIdList(List<Integer> projectIdList) throws SQLException {
    return query(String.format("SELECT * FROM property_define WHERE project_id IN (%s)", Joiner.on(",").join(projectIdList)),
                 new MapListHandler());
  }

  /**
   * Property columns are tied to a project through their property_define row.
   */
  public List<Map<String, Object>> selectAllPropertyColumnByProjectIdList(List<Integer> projectIdList) throws SQLException {
    return query(String.format("SELECT a.* FROM property_column AS a, property_define AS b "
                               + "WHERE a.property_define_id = b.id AND b.project_id IN (%s)",
                               Joiner.on(",").join(projectIdList)), new MapListHandler());
  }

  public List<Map<String, Object>> selectAllEventPropertyByProjectIdList(List<Integer> projectIdList) throws SQLException {
    return query(String.format("SELECT a.* FROM event_property AS a, event_define AS b "
                               + "WHERE a.event_id = b.id AND b.project_id IN (%s)",
                               Joiner.on(",").join(projectIdList)), new MapListHandler());
  }

  /**
   * Keeps only event_property rows changed within the last recentHours hours, strictly after now
   * minus the interval.
   */
  public List<Map<String, Object>> selectAllEventPropertyByProjectIdListAndRecentTimeInterval(List<Integer> projectIdList,
                                                                                              int recentHours) throws SQLException {
    return query(String.format("SELECT a.* FROM event_property AS a, event_define AS b "
                               + "WHERE a.update_time > date_sub(now(), INTERVAL %d HOUR) AND a.event_id = b.id "
                               + "AND b.project_id IN (%s)", recentHours, Joiner.on(",").join(projectIdList)),
                 new MapListHandler());
  }

  /**
   * The generated key from the insert is not used; the id is read back by project_id and type, and
   * the first matching row is returned, or null if none.
   */
  public Integer writeTableDefineCluster(TableBean tableBean) throws SQLException {
    String sql = "insert into table_define (`db`, `type`, `hdfs_path`, `table_name`, `comment`, `project_id`) values (?, ?, ?, ?, ?, ?)";
    insert(sql, tableBean.getDb(), tableBean.getType(), tableBean.getHdfsPath(), tableBean.getTableName(), tableBean.getComment(),
           tableBean.getProjectId());

    String qSql = "select id from table_define where project_id=? and type=?";
    Optional<Map<String, Object>> first = query(qSql, tableBean.getProjectId(), tableBean.getType()).stream().findFirst();

    Integer id = null;
    if (first.isPresent()) {
      id = (Integer) first.get().get("id");
    }
    return id;
  }

  public Integer writePhysicalTableDefineCluster(PhysicalTableBean physicalTableBean) throws SQLException {
    String sql = "INSERT INTO physical_table_define (db, table_name, table_format, kudu_table_name, hdfs_path, logical_table_id,"
                 + " wos_status, ingest_refcnt) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    // Format and status are upper-cased before the insert, and the lookup below uses the same
    // upper-cased format so that it finds the row just written.
    String tableFormat = StringUtils.upperCase(physicalTableBean.getTableFormat());
    String wosStatus = StringUtils.upperCase(physicalTableBean.getWosStatus());

    insert(sql, physicalTableBean.getDb(), physicalTableBean.getTableName(),
           tableFormat, physicalTableBean.getKuduTableName(), physicalTableBean.getHdfsPath(),
           physicalTableBean.getLogicalTableId(), wosStatus, physicalTableBean.getIngestRefcnt());

    String qSql = "select id from physical_table_define where table_name=? and table_format=?";
    Optional<Map<String, Object>> first = query(qSql, physicalTableBean.getTableName(), tableFormat).stream().findFirst();

    Integer id = null;
    if (first.isPresent()) {
      id = (Integer) first.get().get("id");
    }
    return id;
  }

  /**
   * Changes only rows currently in fromWosStatus, compared upper-case, and returns the number of
   * rows changed. An empty id set returns 0 without touching the database.
   */
  public int updatePhysicalTableWosStatus(Set<Integer> physicalTableIds, String fromWosStatus, String wosStatus) throws SQLException {
    if (!physicalTableIds.isEmpty()) {
      String sql = String.format("UPDATE physical_table_define SET wos_status=? WHERE wos_status=? AND id IN (%s)",
                                 Joiner.on(", ").join(physicalTableIds.stream().map(String::valueOf).collect(Collectors.toList())));
      return update(sql, wosStatus.toUpperCase(), fromWosStatus.toUpperCase());
    }
    return 0;
  }

  /**
   * A null bean returns 0 without any update.
   */
  public int updateApproxSize(PhysicalTableBean physicalTableBean, long newApproxSize) throws SQLException {
    if (null != physicalTableBean) {
      String sql = String.format("UPDATE physical_table_define SET approx_size=%d WHERE id=%d", newApproxSize, physicalTableBean.getId());
      return update(sql);
    }
    return 0;
  }

  public Map<Integer, Integer> getTableIdsByProjectsAndType(Set<Integer> projectIds, int tableType) throws SQLException {
    Map<Integer, Integer> idProjectIdMap = new HashMap<>();
    if (projectIds.isEmpty()) {
      return idProjectIdMap;
    }
    String projectIdsStr = Joiner.on(", ").join(projectIds);
    String sql = String.format("SELECT id, project_id FROM table_define WHERE project_id IN (%s) AND type = %d",
                               projectIdsStr, tableType);
    List<Map<String, Object>> rows = query(sql);
    for (Map<String, Object> row : rows) {
      idProjectIdMap.put((Integer) row.get("id"), (Integer) row.get("project_id"));
    }
    return idProjectIdMap;
  }

  /**
   * Queues a command row with status SUBMITTED and an empty ret. commitTime and processTime both
   * get the submit time formatted with simpleDateFormat. Returns the generated id of the new row
   * as an int.
   */
  public int newSchedulerCmd(String cmd, String param) throws Exception {
    String executeHost;
    try {
      executeHost = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (Exception e) {
      logger.warn("failed to get executehost", e);
      executeHost = "unknown";
    }

    DateTime submitDatetime = new DateTime();

    String sql = "INSERT INTO scheduler_user_cmds (cmd, param, ret, commitHost, commitTime, processTime, status) VALUES (?, ?, ?, ?, ?, ?, ?)";

    Long cmdId = insert(sql, new ScalarHandler<>(), cmd, param, "", executeHost,
                        submitDatetime.toString(simpleDateFormat), submitDatetime.toString(simpleDateFormat),
                        "SUBMITTED");
    return cmdId.intValue();
  }

  /**
   * Exactly one job_conf row must match. Example: two jobs with the same name throw an Exception
   * reading "find 2 jobid from name ...", which includes the rows found.
   */
  protected int getJobIdFromName(String jobName) throws Exception {
    String sql = "SELECT jobId FROM job_conf WHERE jobName = ?";
    List<Map<String, Object>> result = query(sql, jobName);
    if (null == result || 1 != result.size()) {
      throw new Exception(String.format("find %d jobid from name %s: %s", null == result ? 0 : result.size(),
                                        jobName, result));
    }
    return (Integer) result.get(0).get(JOB_ID);
  }

  /**
   * Same exactly-one rule as getJobIdFromName, but returns every column of the row.
   */
  public Map<String, Object> getJobInfo(String jobName) throws Exception {
    String sql = "SELECT * FROM job_conf WHERE jobName = ?";
    List<Map<String, Object>> result = query(sql, jobName);
    if (null == result || 1 != result.size()) {
      throw new Exception(String.format("find %d jobid from name %s: %s", null == result ? 0 : result.size(), jobName, result));
    }
    return result.get(0);
  }

  /**
   * The command parameter is JSON with jobId and baseTime, with runAt formatted as yyyy-MM-dd
   * HH:mm:ss.
   */
  public int restartJob(String jobName, DateTime runAt) throws Exception {
    int jobId = getJobIdFromName(jobName);
    String params = String.format("{\"jobId\":%d,\"baseTime\":\"%s\"}", jobId,
                                  runAt.toString(simpleDateFormat));

    return newSchedulerCmd("RESTART_JOB", params);
  }

  public int tempJob(String jobName) throws Exception {
    int jobId = getJobIdFromName(jobName);
    String params = String.format("{\"jobId\":%d}", jobId);

    return newSchedulerCmd("TEMP_JOB", params);
  }

  /**
   * Writes the extend state on a connection with auto-commit off, queues a TEMP_JOB command that
   * carries the new state id, then commits. On SQLException the transaction is rolled back and -1
   * is returned. Other exceptions propagate after the finally block closes the connection.
   */
  public int tempJobWithExtendParam(String jobName, String extendState) throws Exception {
    int retCode = -1;
    int jobId = getJobIdFromName(jobName);
    JobExtendStateDao jobExtendStateDao = new JobExtendStateDao();
    Connection connection = MetaConnectionPool.getConnection();
    try {
      connection.setAutoCommit(false);
      //first, we write the extend param to job_extend_state
      Long extendStateId = jobExtendStateDao.addState(connection, extendState);
      if (null == extendStateId) {
        throw new SQLException("insert into job_extend_state failed, extend_state_id = null");
      }

      // A TreeMap sorts its keys, so the JSON is always written as extendStateId first, then
      // jobId.
      TreeMap<String, Long> params = new TreeMap<String, Long>();
      params.put(JOB_ID, (long) jobId);
      params.put("extendStateId", extendStateId);

      String paramsStr = Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(params);
      //write the extendState to scheduler_user_cmds
      retCode = newSchedulerCmd("TEMP_JOB", paramsStr);
      connection.commit();
    } catch (SQLException ex) {
      logger.warn("mysql error, fail to add temp job", ex);
      try {
        DbUtils.rollback(connection);
      } catch (Exception e) {
        logger.error("mysql rollback error", ex);
      }

    } finally {
      DbUtils.closeQuietly(connection);
    }
    return retCode;
  }

  public int killJob(String jobName, DateTime runAt) throws Exception {
    int jobId = getJobIdFromName(jobName);
    String params = String.format("{\"jobId\":%d,\"baseTime\":\"%s\"}", jobId,
                                  runAt.toString(simpleDateFormat));

    return newSchedulerCmd("KILL_JOB", params);
  }

  public List<Integer> getProjectIds() throws SQLException {
    String sql = "SELECT id FROM project where status = 1";
    List<Integer> projectIdList = new ArrayList<>();
    List<Map<String, Object>> result = query(sql);
    for (Map<String, Object> row : result) {
      projectIdList.add((Integer) row.get("id"));
    }

    return projectIdList;
  }

  /**
   * Returns tables of the given type changed strictly after updateTime in the listed projects; the
   * ids are joined with commas into the IN clause.
   */
  public List<TableInfo> getAllTableInfoByUpdateTime(int type, Date updateTime, Set<Integer> projectIds) throws SQLException {
    List<Map<String, Object>> results = query(
              "SELECT id, db, table_name, hdfs_path, project_id FROM table_define "
              + "WHERE type = ? AND update_time > ? AND project_id IN ("
              + StringUtils.join(projectIds, ',') + ")", type, updateTime);
    if (results == null) {
      logger.error("Get id from table_define for type={} fail", type);
      return new ArrayList<>();
    }
    List<TableInfo> tableInfoList = new ArrayList<>();

    for (Map<String, Object> result : results) {
      int tableId = (int) result.get("id");
      String tableName = (String) result.get("table_name");
      String dbName = (String) result.get("db");
      String tableDir = (String) result.get("hdfs_path");
      Integer projectId = (Integer) result.get(PROJECT_ID);
      tableInfoList.add(new TableInfo(tableId, tableName, dbName, tableDir, projectId));

    }
    return tableInfoList;
  }

  /**
   * For each Kafka partition, picks the rows with the highest process_partition and maps the
   * partition id to its end_offset. If several rows share that maximum, the last one read wins.
   * Going through Number accepts any numeric column type.
   */
  public Map<Integer, Long> getKafkaPartitionOffsetLatest() throws SQLException {
    //获取最接近现在的消费进度
    String sql = "SELECT a.kafka_partition_id, a.max_partition, start_offset, end_offset FROM "
                 + "(SELECT kafka_partition_id, MAX(process_partition) AS max_partition FROM batch_loader_kafka_progress GROUP BY kafka_partition_id )a "
                 + "JOIN (SELECT kafka_partition_id, process_partition, start_offset, end_offset "
                 + "FROM batch_loader_kafka_progress)b ON a.kafka_partition_id = b.kafka_partition_id AND a.max_partition = b.process_partition;";
    List<Map<String, Object>> results = query(sql);
    Map<Integer, Long> offsetMap = new HashMap<>();
    for (Map<String, Object> result : results) {
      offsetMap.put((Integer) result.get("kafka_partition_id"), ((Number) result.get("end_offset")).longValue());
    }
    return offsetMap;
  }

  /**
   * Non-static inner class, so each instance needs an enclosing MetaClient to be created.
   */
  public class ExtractorProgress {

    String fileKey;
    String accessFile;
    long offset;

    public ExtractorProgress(String fileKey, String accessFile, long offset) {
      this.fileKey = fileKey;
      this.accessFile = accessFile;
      this.offset = offset;
    }

    public String getFileKey() {
      return fileKey;
    }

    public String getAccessFile() {
      return accessFile;
    }

    public long getOffset() {
      return offset;
    }
  }

  /**
   * A missing extractor row gives (null, null, 0). Otherwise the progress JSON is read under
   * synced_source_progress: f and n become the file key and access file, with JSON null mapped to
   * Java null, and o becomes the offset, read through asInt.
   */
  public ExtractorProgress getExtractorProgress(String extractorId) throws Exception {
    Map<String, Object> result = queryFirstRecord("SELECT progress FROM `extractor` WHERE `id` = ?", extractorId);
    if (result == null) {
      return new ExtractorProgress(null, null, 0L);
    } else {
      String progress = (String) result.get("progress");
      JsonNode jsonNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(progress);
      JsonNode syncedSourceProgress = jsonNode.get("synced_source_progress");
      return new ExtractorProgress(syncedSourceProgress.get("f").isNull() ? null : syncedSourceProgress.get("f").asText(),
                                   syncedSourceProgress.get("n").isNull() ? null : syncedSourceProgress.get("n").asText(),
                                   syncedSourceProgress.get("o").asInt());
    }
  }

  /**
   * 获取最近一周写入的所有事件的数量。
   *
   * @return 截至到当天最近七日事件数量
   */
  public Long getLastWeekEventNum() throws Exception {
    // Builds seven conditions, from today's day id back to six days earlier. Example: day id 100
    // gives day = 100 OR day = 99 ... OR day = 94.
    long dayId = DateTimeUtil.calcDayId(new LocalDateTime());
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i != 7; ++i) {
      if (i != 0) {
        stringBuilder.append("OR ");
      }
      stringBuilder.append(String.format("day = %d ", dayId));
      dayId -= 1;
    }
    // No table or storage filter applies, so every table's partitions count toward the sum. SUM
    // over integers comes back as BigDecimal, and SUM over no rows is NULL, which is returned as
    // 0.
    Object count = queryFirstRecord(String.format("SELECT SUM(`row_count`) AS cnt FROM `table_partition` WHERE %s", stringBuilder.toString())).get("cnt");
    if (count != null) {
      return ((BigDecimal) count).longValue();
    } else {
      return 0L;
    }
  }
}
