/*
 * Reads and updates meta-database rows for the batch loader, centred on the ingest_refcnt counter
 * in physical_table_define that marks Kudu tables in use for ingest. ingestTableIncRefCnt waits in
 * stages until every project has a logic table and an INGESTING physical table, then increments
 * all their counters in one transaction, restarting from the physical-table lookup if fewer rows
 * match. ingestTableDecRefCnt checks the tables through collectIngestRefcnt and decrements them in
 * one transaction through decrementIngestRefcnt. Other methods reset or overwrite counters, look
 * up profile and event tables, record and read Kafka offsets per process partition, and load event
 * bucket ids.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.daemon.metadata.SchemaManager;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * BatchLoader MetaClient
 */
@SuppressWarnings({"Duplicates", "SameParameterValue", "ConstantConditions", "ResultOfMethodCallIgnored", "WeakerAccess", "SqlResolve"})
public class BatchLoaderMetaClient extends SchemaManager {
  private static final Logger logger = LoggerFactory.getLogger(BatchLoaderMetaClient.class);

  public BatchLoaderMetaClient() throws Exception {
  }

  /**
   * 用于清理泄漏的引用计数
   */
  public int clearIngestingRefcnt() throws SQLException {
    // No WHERE clause: every row's counter is reset to 0, whatever its status or current value.
    String sql = "update physical_table_define set ingest_refcnt=0";
    return update(sql);
  }

  /**
   * 清理某个 kudu 表的引用计数
   *
   * @param fullTable 要清理的表
   */
  public int clearIngestingRefcnt(PhysicalTableBean fullTable) throws SQLException {
    String sql = String.format("update physical_table_define set ingest_refcnt=0 where id = %d", fullTable.getId());
    return update(sql);
  }

  /**
   * 获取已锁定的 kudu 表；若有，则把所有 ingest_refcnt>0 的表的引用计数设为 refCount
   *
   * @param refCount 引用计数
   */
  public Map<Integer, PhysicalTableBean> getAndLockIngestingKuduTables(int refCount) throws SQLException, SensorsAnalyticsException {
    PhysicalTableDao dao = new PhysicalTableDao();
    // The update below runs only when at least one locked table is found, and it then sets every
    // row with ingest_refcnt>0 to refCount, not only the rows returned here.
    Map<Integer, PhysicalTableBean> results = dao.getLockedKuduTables();
    if (!results.isEmpty()) {
      String sql = String.format("update physical_table_define set ingest_refcnt=%d where ingest_refcnt>0", refCount);
      update(sql);
    }
    return results;
  }

  /**
   * 查询kudu表信息
   *
   * @param project 项目
   */
  public PhysicalTableBean getProfilePhysicalTable(int project) throws IOException {
    PhysicalTableDao physicalTableDao = new PhysicalTableDao();
    PhysicalTableBean tableBean = null;
    try {
      tableBean = physicalTableDao.getPhysicalTableByProjectId(project, "KUDU", null, 1);
    } catch (SQLException e) {
      logger.error("get physical table from meta failed.", e);
      throw new IOException("get physical table failed.", e);
    }
    // Both a failed query and an empty result become IOException, so callers never receive null.
    if (tableBean == null) {
      logger.error("Can not find profile physical table by project {}", project);
      throw new IOException("Can not find profile physical table by project " + project);
    }

    return tableBean;
  }

  /**
   * 查询 ros 表信息
   *
   * @param project 项目
   */
  public PhysicalTableBean getEventRosTable(int project) throws IOException {
    PhysicalTableDao physicalTableDao = new PhysicalTableDao();
    PhysicalTableBean tableBean = null;
    try {
      tableBean = physicalTableDao.getPhysicalTableByProjectId(project, "PARQUET", null, 0);
    } catch (SQLException e) {
      logger.error("get physical table from meta failed.", e);
      throw new IOException("get physical table failed.", e);
    }
    if (tableBean == null) {
      logger.error("Can not find event ros table by project {}", project);
      throw new IOException("Can not find event ros table by project " + project);
    }

    return tableBean;
  }

  /**
   * update processed partition offset
   *
   * @param kafkaPartitionId  kafka partition
   * @param processPartition  process partition
   * @param start             partition start offset
   * @param end               partition end offset
   */
  public void updatePartitionProgress(int kafkaPartitionId, String processPartition, long start, long end) throws SQLException {
    // REPLACE INTO inserts the row, first deleting any row that collides with it on a primary or
    // unique key.
    String sql = String.format(
        "replace into batch_loader_kafka_progress(kafka_partition_id, process_partition, start_offset, end_offset) "
            + "values(%d, \"%s\", %d, %d);",
        kafkaPartitionId, processPartition, start, end);
    update(sql);
  }

  /**
   * 等待锁定表时的状态
   */
  public enum WaitingStatus {
    /**
     * The index values order the stages; the loop in ingestTableIncRefCnt compares them with < so
     * that a later stage skips the queries of earlier ones.
     */
    INITIALIZE(1),
    LOGIC_TABLE_READY(2),
    PHYSICAL_TABLE_READY(3),
    KUDU_TABLE_READY(4);

    private int index;

    WaitingStatus(int index) {
      this.index = index;
    }

    public int getIndex() {
      return index;
    }
  }

  /**
   * 检测给定的物理表是否都存在，且引用计数大于 0、状态为 INGESTING 或 FULL
   *
   * @param physicalTableIds 物理表 id 集合
   * @return 检测通过返回true，否则false
   */
  public boolean checkIngestingTables(Set<Integer> physicalTableIds) throws SQLException {
    PhysicalTableDao dao = new PhysicalTableDao();
    List<PhysicalTableBean> ingestingTables = dao.getTablesByTableIds(physicalTableIds);

    // A count mismatch is treated as missing tables and returns false before any status is
    // checked.
    if (ingestingTables.size() != physicalTableIds.size()) {
      String error = String.format("Can't find physical table by ids=%s", Joiner.on(",").join(physicalTableIds));
      logger.error(error);
      return false;
    }

    for (PhysicalTableBean ingestingTable : ingestingTables) {
      // Each table must have a positive counter and status INGESTING or FULL; the first table that
      // fails returns false.
      if (ingestingTable.getIngestRefcnt() <= 0
          || (!ingestingTable.getWosStatus().equals("INGESTING") && !ingestingTable.getWosStatus().equals("FULL"))) {
        logger.error("Not a valid ingesting physical table: {}", ingestingTable);
        return false;
      }
    }

    return true;
  }

  /**
   * 获取项目逻辑表（type=0）对应的 ingesting 物理表
   *
   * @param projectIds 项目id集合
   * @return ingesting 物理表列表
   */
  public List<PhysicalTableBean> getIngestingTableByProjectIds(Set<Integer> projectIds) throws SQLException {
    PhysicalTableDao dao = new PhysicalTableDao();
    // The map is keyed by logic table id with project id as value, so only its keys are used for
    // the physical table lookup.
    Map<Integer, Integer> idMap = getTableIdsByProjectsAndType(projectIds, 0);
    return dao.getIngestingPhysicalTablesByLogicTableIds(idMap.keySet());
  }

  /**
   * 增加 projectIds 对应的 ingesting 物理表的引用计数，等待直至成功或超时
   *
   * @param projectIds  项目id
   * @param timeoutSec  等待超时秒数
   * @return projectId -> writingKuduTableBean
   * @throws SQLException 数据库异常
   */
  public Map<Integer, PhysicalTableBean> ingestTableIncRefCnt(Set<Integer> projectIds, int timeoutSec) throws SQLException {
    // The timeout counts sleep time only: each wait adds sleepTime (5) seconds, so timeoutSec=30
    // allows at most six sleeps, and time spent in queries is not counted.
    long lockStart = System.currentTimeMillis();
    int totalWaitingTime = 0;
    int sleepTime = 5;

    PhysicalTableDao dao = new PhysicalTableDao();
    Map<Integer, Integer> logicTableIds = null;
    List<PhysicalTableBean> physicalTableIds = null;
    String ingestingKuduTableSql = null;
    QueryRunner run = new QueryRunner();
    WaitingStatus status = WaitingStatus.INITIALIZE;
    while (totalWaitingTime < timeoutSec && !status.equals(WaitingStatus.KUDU_TABLE_READY)) {
      boolean needWait = false;
      // Stage 1: repeated until there is one logic table per project; fewer means the tables are
      // not created yet and the loop sleeps.
      if (status.getIndex() < WaitingStatus.LOGIC_TABLE_READY.getIndex()) {
        logicTableIds = getTableIdsByProjectsAndType(projectIds, 0);
        // 逻辑表未取齐时等待，直至超时
        if (logicTableIds.size() < projectIds.size()) {
          logger.info("logic table size={}, project size={}", logicTableIds.size(), projectIds.size());
          needWait = true;
        } else {
          status = WaitingStatus.LOGIC_TABLE_READY;
          if (logicTableIds.size() != projectIds.size()) {
            throw new SQLException("get logic table ids error.");
          }
        }
      }

      // Stage 2 runs only if stage 1 did not ask to wait in this pass, and re-runs after a failed
      // increment because status is then set back to LOGIC_TABLE_READY.
      if (!needWait && status.getIndex() < WaitingStatus.PHYSICAL_TABLE_READY.getIndex()) {
        assert logicTableIds != null;
        physicalTableIds = dao.getIngestingPhysicalTablesByLogicTableIds(logicTableIds.keySet());
        // 物理表未取齐时等待
        if (physicalTableIds.size() < logicTableIds.size()) {
          needWait = true;
          logger.info("Waiting ingesting table, need size {}, ready size {}", logicTableIds.size(), physicalTableIds.size());
        } else {
          status = WaitingStatus.PHYSICAL_TABLE_READY;
          if (physicalTableIds.size() != projectIds.size()) {
            throw new SQLException("get physical table ids error.");
          }
          // The UPDATE repeats the INGESTING condition in its WHERE clause, so a table that
          // changed status after this lookup is not incremented and shows up as a lower
          // affected-row count.
          Set<Integer> ingestingIds = physicalTableIds.stream().map(PhysicalTableBean::getId).collect(Collectors.toSet());

          ingestingKuduTableSql = String.format(
              "UPDATE physical_table_define " +
                  "SET ingest_refcnt=ingest_refcnt+1 " +
                  "WHERE id IN (%s) AND wos_status='%s'",
              Joiner.on(", ").join(ingestingIds),
              "INGESTING"
          );
        }
      }

      // CAS
      if (!needWait) {
        if (physicalTableIds == null || ingestingKuduTableSql == null) {
          throw new SQLException("[Bug] null pointer for physicalTableLIst or updateSql");
        }
        // Increment in one transaction: it is committed only when every physical table was
        // updated, otherwise it is rolled back, so counters are never left partly raised.
        Connection con = MetaConnectionPool.getConnection();
        con.setAutoCommit(false);
        int count;
        try {
          count = run.update(con, ingestingKuduTableSql);
          if (count == physicalTableIds.size()) {
            con.commit();
            status = WaitingStatus.KUDU_TABLE_READY;
          } else if (count > physicalTableIds.size()) {
            con.rollback();
            logger.error("lock affected rows > total project ids, count={}", count);
            throw new SQLException("affected rows > physical tables error");
          } else {
            con.rollback();
            needWait = true;
            status = WaitingStatus.LOGIC_TABLE_READY;
            logger.info("lock affected rows={}, total project count={}", count, physicalTableIds.size());
          }
        } catch (SQLException e) {
          logger.error("sql error: {}", ingestingKuduTableSql);
          throw e;
        } finally {
          DbUtils.close(con);
        }
      }

      // sleep
      if (Terminator.isShutdownBegan()) {
        logger.warn("mapper begin to shutdown.");
        break;
      }
      if (needWait) {
        Timer.sleepSec(sleepTime);
        totalWaitingTime += sleepTime;
      }
    }

    // Success path: each physical table's logical table id is mapped back to its project id
    // through logicTableIds to build projectId -> table.
    if (status.equals(WaitingStatus.KUDU_TABLE_READY)) {
      // 获取到kudu表
      Map<Integer, PhysicalTableBean> results = new HashMap<>();
      for (PhysicalTableBean physicalTableBean : physicalTableIds) {
        Integer projectId = logicTableIds.get(physicalTableBean.getLogicalTableId());
        results.put(projectId, physicalTableBean);
      }

      return results;
    }

    if (Terminator.isShutdownBegan()) {
      throw new SQLException("Stop by client for some reason.");
    }

    // totalWaitingTime is in seconds, while lockStart and lockEndOn are epoch milliseconds.
    long lockEndOn = System.currentTimeMillis();
    logger.error("timeout for waiting too long, time: {}, status: {}, lockStartFrom: {}, lockTimeoutTime: {}", totalWaitingTime, status.getIndex(), lockStart, lockEndOn);
    if (physicalTableIds != null) {
      logger.error("Waiting for kudu tables [{}]", Joiner.on(", ").join(
          physicalTableIds.stream().map(PhysicalTableBean::getTableName)
              .collect(Collectors.toSet()))
      );
    }
    String waitingTables;
    if (physicalTableIds != null) {
      waitingTables = String.format("waitingTables=[%s]",
          Joiner.on(",").join(physicalTableIds.stream().map(PhysicalTableBean::getTableName).collect(Collectors.toSet())));
    } else {
      waitingTables = "waitingTables=[]";
    }
    throw new SQLException(String.format("timeout for waiting too long. lockStartFrom=%d, lockTimeoutTime=%d, targetTables=%s", lockStart, lockEndOn, waitingTables));
  }

  /**
   * 解引用
   *
   * @param physicalTableIds 物理表 Id 集合
   * @return set of PhysicalTableId
   */
  public Set<Integer> ingestTableDecRefCnt(Set<Integer> physicalTableIds, boolean isIngestingAllowed) throws SQLException {
    // An empty input returns an empty set without touching the database.
    if (physicalTableIds.isEmpty()) {
      return new HashSet<>();
    }

    PhysicalTableDao dao = new PhysicalTableDao();
    List<PhysicalTableBean> physicalTableBeanList = dao.getTablesByTableIds(physicalTableIds);
    if (physicalTableBeanList.size() != physicalTableIds.size()) {
      logger.error("failed to find physical table by ids={}", Joiner.on(",").join(physicalTableIds));
      throw new SQLException("failed to find physical tables.");
    }

    // Any table that is neither FULL nor INGESTING, or whose counter is not positive, makes this
    // call throw, so nothing is decremented when one table is bad.
    Map<Integer, Integer> safeReleaseMap = collectIngestRefcnt(physicalTableBeanList, isIngestingAllowed);

    // nothing need to release
    if (safeReleaseMap.isEmpty()) {
      return new HashSet<>();
    }

    decrementIngestRefcnt(safeReleaseMap, isIngestingAllowed);
    // The returned ids are exactly the tables whose counters were decremented; INGESTING tables
    // are among them only when isIngestingAllowed is true.
    return safeReleaseMap.keySet();
  }

  /**
   * 降低refcnt
   * 这个逻辑层面要保证 writingKuduTables 的 wos_status=INGESTING|FULL，未建好表的不允许降低引用计数
   *
   * @param writingKuduTables 计划降低引用计数的表
   * @throws SQLException 可能的sql异常
   */
  private void decrementIngestRefcnt(Map<Integer, Integer> writingKuduTables, boolean isIngestingAllowed) throws SQLException {
    String statusString;
    // The status filter matches collectIngestRefcnt: FULL only by default, FULL or INGESTING when
    // INGESTING tables may be released.
    if (isIngestingAllowed) {
      statusString = String.format("\"%s\", \"%s\"", "FULL", "INGESTING");
    } else {
      statusString = String.format("\"%s\"", "FULL");
    }

    for (Map.Entry<Integer, Integer> e : writingKuduTables.entrySet()) {
      logger.info("Start to decrement table ingesting reference. [physical table id = '{}', ref count = '{}']", e.getKey(), e.getValue());
    }
    String updateSql = String.format(
        "UPDATE physical_table_define " +
            "SET ingest_refcnt=ingest_refcnt-1 " +
            "WHERE id IN (%s) AND wos_status IN (%s)",
        Joiner.on(", ").join(writingKuduTables.keySet()),
        statusString
    );

    Connection con = MetaConnectionPool.getConnection();
    QueryRunner run = new QueryRunner();
    try {
      con.setAutoCommit(false);
      int count;
      count = run.update(con, updateSql);
      // Fewer affected rows means some table left the allowed statuses after it was read; the
      // whole decrement is rolled back so no counter is lowered alone.
      if (count < writingKuduTables.size()) {
        con.rollback();
        throw new SQLException(String.format("Release reference count failed, sql=[%s], affectedCount=%d, fullTableIds.size=%d, fullTableIds=[%s]",
            updateSql, count, writingKuduTables.size(), Joiner.on(",").join(writingKuduTables.keySet())));
      }
      con.commit();
    } finally {
      DbUtils.closeQuietly(con);
    }
  }

  /**
   * 收集可以释放引用计数的表
   *
   * @param physicalTableBeans  物理表
   * @param fixBadTables        是否修订错误表
   * @return physicalTableId -> ingestRefcnt
   * @throws SQLException 异常
   */
  private Map<Integer, Integer> collectIngestRefcnt(List<PhysicalTableBean> physicalTableBeans, boolean fixBadTables) throws SQLException {
    Map<Integer, Integer> safeReleaseMap = new HashMap<>();
    for (PhysicalTableBean physicalTable : physicalTableBeans) {

      // category1: wos_status = FULL | INGESTING
      if (physicalTable.getWosStatus().equals("FULL")) {
        safeReleaseMap.put(physicalTable.getId(), physicalTable.getIngestRefcnt());
      } else if (fixBadTables && physicalTable.getWosStatus().equals("INGESTING")) {
        // 在修复错误且状态为 INGESTING 情况下，也允许递减引用计数
        safeReleaseMap.put(physicalTable.getId(), physicalTable.getIngestRefcnt());
      } else if (!physicalTable.getWosStatus().equals("INGESTING")) {
        // 既不是full，也不是ingesting，条件异常
        logger.error("writing physical table status is not ingesting: {}", physicalTable);
        throw new SQLException("physical table status error.");
      }

      // category2: ingesting refcnt > 0
      if (physicalTable.getIngestRefcnt() <= 0) {
        logger.error("ingesting physical table refCnt < 0: {}", physicalTable);
        throw new SQLException("physical table refCnt error.");
      }
    }
    return safeReleaseMap;
  }

  public Map<Integer, PhysicalTableBean> getFullKuduTables() throws SQLException {
    Map<Integer, PhysicalTableBean> res = new HashMap<>();
    // One meta query per project; projects without a FULL Kudu table are left out of the map.
    for (int projectId : getAllProjectIds()) {
      PhysicalTableBean physicalTableBean = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "KUDU", "FULL", 0);
      if (physicalTableBean != null) {
        res.put(projectId, physicalTableBean);
      }
    }
    return res;
  }

  public ProjectMapContainer<String, Integer> getEventBucketMap() throws SQLException {
    // Only non-virtual events are loaded, as project -> event name -> bucket id.
    String sql = "SELECT `name`, `bucket_id`, `project_id` FROM `event_define` WHERE `virtual` = 0;";
    List<Map<String, Object>> dbResult = query(sql);

    // A null query result returns null instead of an empty container.
    if (dbResult == null) {
      return null;
    }

    ProjectMapContainer<String, Integer> results = new ProjectMapContainer<>();
    for (Map<String, Object> row : dbResult) {
      Integer projectId = (Integer) row.get("project_id");
      String eventName = (String) row.get("name");
      int bucketId = (int) row.get("bucket_id");
      results.put(projectId, eventName, bucketId);
    }
    return results;
  }

  /**
   * 获取 kafka 的 processPartition 对应的 kafka offset
   *
   * @param processPartition process partition String
   * @return kafka partition -> offset
   * @throws SQLException sql异常
   */
  public Map<Integer, Long> getKafkaPartitionOffset(String processPartition) throws SQLException {
    // For each Kafka partition the subquery picks the greatest process_partition that is not above
    // the argument, and the join fetches that row's offsets; only end_offset is kept. Example:
    // rows p1, p2, p3 and argument p2 give the p2 row's end_offset, and partitions with no row at
    // or below p2 are absent.
    String sql = "SELECT `a`.`kafka_partition_id`, `a`.`max_partition`, `start_offset`, `end_offset` FROM "
        + "(SELECT `kafka_partition_id`, MAX(`process_partition`) AS `max_partition` FROM `batch_loader_kafka_progress`"
        + " WHERE `process_partition` <='" + processPartition + "' GROUP BY `kafka_partition_id` ) `a`"
        + " JOIN "
        + "(SELECT `kafka_partition_id`, `process_partition`, `start_offset`, `end_offset` FROM `batch_loader_kafka_progress`) `b`"
        + " ON `a`.`kafka_partition_id` = `b`.`kafka_partition_id` AND `a`.`max_partition` = `b`.`process_partition`;";
    List<Map<String, Object>> dbResult = query(sql);
    Map<Integer, Long> result = new HashMap<>();

    for (Map<String, Object> row : dbResult) {
      Integer partitionId = (Integer) row.get("kafka_partition_id");
      result.put(partitionId, ((Number) row.get("end_offset")).longValue());
    }
    return result;
  }

  public Set<Integer> getAllProjectIds() throws SQLException {
    ProjectDao dao = new ProjectDao();
    return dao.getAllProjects().stream().map(ProjectBean::getId).collect(Collectors.toSet());
  }
}
