/*
 * Runs customer-status queries on the OLAP engine over per-project profile_view tables and
 * segmenter store tables. getCustomerStatus builds a table of transition counts from last week's
 * status to this week's. getLastWeekStatus snapshots each profile's current status as its
 * last-week status. getCurrentStatus then overlays each segmenter's name as $customer_status from
 * its latest successful partition, writing into that same map. Each query goes through
 * executeQuery, which borrows a pooled connection and returns rows as column-name maps.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.db.OLAPEngineConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.SegmenterBean;
import com.sensorsdata.analytics.common.db.bean.SegmenterCronBean;
import com.sensorsdata.analytics.common.db.bean.SegmenterPartitionBean;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.db.dao.SegmenterCronDao;
import com.sensorsdata.analytics.common.db.dao.SegmenterDao;
import com.sensorsdata.analytics.common.db.dao.SegmenterPartitionDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsmQueryUtil {

  private static final Logger logger = LoggerFactory.getLogger(CsmQueryUtil.class);
  private CsmQueryUtil() {
  }

  public static Map<String, Map<String, Object>> getCustomerStatus(List<String> customerIds,
      int projectId) throws SQLException {
    // The inner query counts profiles per last-week and this-week pair. The window SUM over
    // this_week repeats each current status's total on every row, e.g. pairs of 5 and 3 profiles
    // that both end in 优秀 each get this_sum 8.
    StringBuilder statusSql = new StringBuilder(
        "SELECT SUM(num) OVER(partition by this_week) AS this_sum, num AS last_sum,  "
            + "last_week, this_week FROM (SELECT COUNT(*) AS num, "
            + "p__last_week_customer_status AS last_week, p__customer_status AS this_week "
            + "FROM profile_view_p").append(projectId).append(" WHERE p__customer_status IS NOT NULL ");
    if (!CollectionUtils.isEmpty(customerIds)) {
      // Each supplied id is MD5-hashed before it is compared with first_id.
      List<String> firstIds = customerIds.stream().map(DigestUtils::md5Hex)
          .collect(Collectors.toList());
      statusSql.append("AND first_id IN ('").append(StringUtils.join(firstIds, "','")).append("') ");
    }
    statusSql
        .append("GROUP BY p__last_week_customer_status,p__customer_status) a;");
    List<Map<String, Object>> customers = executeQuery(statusSql.toString());
    Map<String, Map<String, Object>> customersTemp = new HashMap<>();
    for (Map<String, Object> customer : customers) {
      String thisWeek = (String) customer.get("this_week");
      // These casts expect the engine to return COUNT and SUM as Long. Any other numeric type
      // would throw ClassCastException.
      long thisSum = (long) customer.get("this_sum");
      String lastWeek = (String) customer.get("last_week");
      long lastSum = (long) customer.get("last_sum");
      Map<String, Object> customerTemp = customersTemp
          .computeIfAbsent(thisWeek, v -> new HashMap<>());
      // Every row for one this_week carries the same this_sum, so the first row's value is enough.
      customerTemp.putIfAbsent("sum", thisSum);
      Map<String, Long> lastWeekStatus = (Map<String, Long>) customerTemp.computeIfAbsent(
          "last_week_status", v -> new HashMap<>());
      lastWeekStatus.putIfAbsent(lastWeek, lastSum);
    }
    // Zero-filling guarantees each of the three statuses has a sum and a count for each of the
    // three last-week statuses. Other last-week values found by the query, such as 未知, keep their
    // real counts.
    String[] customerStatuses = {"优秀", "一般", "危险"};
    for (String customerStatus : customerStatuses) {
      Map<String, Object> customerTemp = customersTemp
          .computeIfAbsent(customerStatus, v -> new HashMap<>());
      customerTemp.computeIfAbsent("sum", v -> 0);
      Map<String, Long> lastWeekStatus = (Map<String, Long>) customerTemp.computeIfAbsent(
          "last_week_status", v -> new HashMap<>());
      for (String status : customerStatuses) {
        lastWeekStatus.computeIfAbsent(status, v -> 0L);
      }
    }
    // 移除未知用户
    customersTemp.remove("未知");
    return customersTemp;
  }

  /**
   * The connection, statement and result set are closed even when the query throws. SQLExceptions
   * reach the caller.
   */
  private static List<Map<String, Object>> executeQuery(String sql) throws SQLException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      logger.info("CSM Query sql is {}", sql);
      conn = OLAPEngineConnectionPool.getConnection();
      pstmt = conn.prepareStatement(sql);
      rs = pstmt.executeQuery();
      // All rows are read into memory before the finally block closes the result set.
      return new MapListHandler().handle(rs);
    } finally {
      DbUtils.closeQuietly(conn, pstmt, rs);
    }
  }

  /**
   * Returns first_id mapped to {"$last_week_customer_status": status}, which getCurrentStatus
   * later extends.
   */
  public static Map<String, Map<String, String>> getLastWeekStatus(int projectId)
      throws SQLException {
    Map<String, Map<String, String>> lastWeekStatus = new HashMap<>();
    PropertyDao propertyDao = new PropertyDao();
    PropertyBean customerStatus = null;
    try {
      customerStatus = propertyDao.getProfilePropertyByNameAndProjectId("$customer_status",
          projectId);
    } catch (SQLException e) {
      logger.warn("Get $customer_status property failed.", e);
      throw e;
    }
    // If the $customer_status property is not defined, every profile gets 未知 as its last-week
    // status.
    if (customerStatus == null) {
      List<Map<String, Object>> customerStatuses = executeQuery(
          "SELECT first_id FROM profile_view_p" + projectId);
      for (Map<String, Object> customerStatusTemp : customerStatuses) {
        Map<String, String> lastWeekStatusTemp = new HashMap<>();
        lastWeekStatusTemp.put("$last_week_customer_status", "未知");
        lastWeekStatus.put((String) customerStatusTemp.get("first_id"), lastWeekStatusTemp);
      }
    } else {
      // The column name comes from the property metadata. Profiles with a null status are left out
      // of the map.
      List<Map<String, Object>> customerStatuses = executeQuery(
          String.format(
              "SELECT first_id, %s as status FROM profile_view_p%d WHERE %s IS NOT NULL",
              customerStatus.getViewColumnName(), projectId,
              customerStatus.getViewColumnName()));
      for (Map<String, Object> customerStatusTemp : customerStatuses) {
        Map<String, String> lastWeekStatusTemp = new HashMap<>();
        lastWeekStatusTemp.put("$last_week_customer_status", (String) customerStatusTemp.get("status"));
        lastWeekStatus.put((String) customerStatusTemp.get("first_id"), lastWeekStatusTemp);
      }
    }
    return lastWeekStatus;
  }

  /**
   * A failing segmenter is logged and skipped. When a distinct id is in several segmenters, the
   * later id in the list overwrites $customer_status, so list order decides the result.
   */
  public static void getCurrentStatus(Map<String, Map<String, String>> lastWeekStatus,
      List<Integer> segmenterIds, long now) {
    for (Integer id : segmenterIds) {
      if (!loadSegmenterResult(lastWeekStatus, id, now)) {
        logger.warn("Get segmenter result failed, segmenterId={}", id);
      }
    }
  }

  private static boolean loadSegmenterResult(
      Map<String, Map<String, String>> lastWeekStatus, int segmenterId, long now) {
    SegmenterDao segmenterDao = new SegmenterDao();
    SegmenterPartitionDao segmenterPartitionDao = new SegmenterPartitionDao();
    SegmenterCronDao segmenterCronDao = new SegmenterCronDao();
    SegmenterBean segmenterBean = null;
    SegmenterPartitionBean segmenterPartition = null;
    SegmenterCronBean segmenterCron = new SegmenterCronBean();
    String storeTableName = null;
    try {
      segmenterBean = segmenterDao.getSegmenterBeanById(segmenterId);
      if (segmenterBean == null) {
        logger.info("No avavilable sementer.");
        return false;
      }
      segmenterCron = segmenterCronDao.getCronById(segmenterBean.getCronId());
      segmenterPartition = segmenterPartitionDao
          .getLastSuccessPartition(segmenterId, getLastPartitionTime(segmenterCron.getSchedulerCron(), now));
      if (segmenterPartition == null) {
        logger.info("No avavilable sementer partition.");
        return false;
      }
      // Any lookup error, including an unparsable cron, makes this segmenter count as failed.
      storeTableName = SegmenterNaming.makeNameStore(segmenterBean, null);
    } catch (Exception e) {
      logger.warn("get segmenter failed.", e);
      return false;
    }
    String sql = String.format(
        "SELECT distinct_id FROM %s WHERE base_time = %d AND value = 1;",
        storeTableName, DateTimeUtil.javaDateToTimestampMs(segmenterPartition.getBaseTime()));
    List<Map<String, Object>> segmenterResult;
    try {
      segmenterResult = executeQuery(sql);
    } catch (SQLException e) {
      logger.warn("Query result failed.", e);
      return false;
    }
    for (Map<String, Object> temp : segmenterResult) {
      Map<String, String> lastWeekStatusTemp = lastWeekStatus
          .computeIfAbsent((String) temp.get("distinct_id"), v -> new HashMap<>());
      lastWeekStatusTemp.put("$customer_status", segmenterBean.getCname());
    }
    return true;
  }

  /**
   * Estimates the latest fire time at or before now by stepping back one period from the next
   * fire. For a daily 02:00 cron and now at 10:00 on day D, the next fires are D+1 02:00 and D+2
   * 02:00, so the 24-hour gap gives D 02:00. An uneven schedule uses the gap after the next fire.
   */
  private static Date getLastPartitionTime(String schedulerCron, long now) throws ParseException {
    Date nowDay = new Date(now);
    CronExpression cronExpression = new CronExpression(schedulerCron);
    Date latestPartitionPlus1 = cronExpression.getNextValidTimeAfter(nowDay);
    Date latestPartitionPlus2 = cronExpression.getNextValidTimeAfter(latestPartitionPlus1);
    long duration = latestPartitionPlus2.getTime() - latestPartitionPlus1.getTime();
    return new Date(latestPartitionPlus1.getTime() - duration);
  }

  public static List<String> getCustomerIdListBySegmenter(int segmenterId, int projectId)
      throws SQLException {
    // MAX(partition_key) is taken over the whole store table, so only that segmenter's newest
    // partition is read.
    List<Map<String, Object>> result = executeQuery(String.format(
        "SELECT a.p_customer_id as customer_id from profile_view_p%d a, "
            + "segmenter_pj%d_s%d_store b WHERE a.id = b.id AND b.partition_key IN "
            + "(SELECT MAX(partition_key) FROM segmenter_pj%d_s%d_store);",
        projectId, projectId, segmenterId, projectId, segmenterId));
    List<String> customerIds = new ArrayList<>();
    for (Map<String, Object> temp : result) {
      Object customerId = temp.get("customer_id");
      // Null and non-string customer_id values are skipped.
      if (customerId instanceof String) {
        customerIds.add((String) customerId);
      }
    }
    return customerIds;
  }
}
