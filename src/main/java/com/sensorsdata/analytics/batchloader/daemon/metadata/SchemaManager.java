/*
 * Reads property and event metadata for projects from the MySQL metadata store through the query
 * helpers inherited from MetaClient. getProjectPropertyInfo loads in one connection a whole
 * project's property definitions, their columns and the latest history per table type, then splits
 * them into event (type 0) and profile (type 1) parts held in ProjectPropertyInfo. Event ids are
 * kept in a static per-project cache shared by every instance. A static CacheHitCounterGroup
 * records per key whether an event id came from that cache and whether a single-row property
 * lookup found a row.
 */
package com.sensorsdata.analytics.batchloader.daemon.metadata;

import com.sensorsdata.analytics.batchloader.utils.BeanMapper;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.counter.CacheHitCounterGroup;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.PropertyHistoryBean;
import com.sensorsdata.analytics.common.db.dao.PropertyColumnDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.db.dao.PropertyHistoryDao;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class SchemaManager extends MetaClient {

  private static final Logger logger = LoggerFactory.getLogger(SchemaManager.class);

  /**
   * Static and shared by all instances; the property lookups below count a hit when a row is found
   * and a miss when none is, not cache use.
   */
  public static CacheHitCounterGroup cacheHitCounterGroup = new CacheHitCounterGroup(
      SchemaManager.class.getCanonicalName());
  /**
   * Static, so switching verbose logging affects every instance and thread.
   */
  private static boolean isLogVerbose = false;

  public static boolean isLogVerbose() {
    return isLogVerbose;
  }

  public static void setIsLogVerbose(boolean verbose) {
    isLogVerbose = verbose;
  }

  private static void debugLog(String s, Object... objects) {
    if (isLogVerbose()) {
      logger.debug(s, objects);
    }
  }

  /**
   * Returns 1 or 0 rather than a boolean; every type except LIST and UNKNOWN counts as a
   * dimension, so NUMBER gives 1 here and also 1 from isMeasure.
   */
  public static int isDimension(DataType type) {
    if (type != DataType.LIST && type != DataType.UNKNOWN) {
      return 1;
    }
    return 0;
  }

  /**
   * Only NUMBER is a measure; every other type, LIST included, gives 0.
   */
  public static int isMeasure(DataType type) {
    if (type == DataType.NUMBER) {
      return 1;
    }
    return 0;
  }

  /**
   * Maps project id and event name to event id; only ids that were found are stored, and nothing
   * in this class removes them.
   */
  public static ProjectMapContainer<String, Integer> eventIdCache = new ProjectMapContainer<>();

  public SchemaManager() throws Exception {
  }

  public SchemaManager(boolean b) throws Exception {
    super(b);
  }

  public SchemaManager(String m) {
    super(m);
  }

  /**
   * Goes through the String constructor, which declares no checked exception, so callers need no
   * try block; the literal is passed to MetaClient as it stands.
   */
  public static SchemaManager createNoThrow() {
    return new SchemaManager("noThrow");
  }

  /**
   * Inner class, not static, so creating one needs a SchemaManager instance; the lists are held as
   * given, not copied.
   */
  public class ProjectPropertyInfo {

    private int projectId;
    private List<PropertyBean> eventPropertyBean;
    private List<PropertyBean> profilePropertyBean;
    private List<PropertyColumnBean> eventPropertyColumn;
    private List<PropertyColumnBean> profilePropertyColumn;
    private PropertyHistoryBean eventMaxHistory;
    private PropertyHistoryBean profileMaxHistory;

    public PropertyHistoryBean getEventMaxHistory() {
      return eventMaxHistory;
    }

    public void setEventMaxHistory(
        PropertyHistoryBean eventMaxHistory) {
      this.eventMaxHistory = eventMaxHistory;
    }

    public PropertyHistoryBean getProfileMaxHistory() {
      return profileMaxHistory;
    }

    public void setProfileMaxHistory(
        PropertyHistoryBean profileMaxHistory) {
      this.profileMaxHistory = profileMaxHistory;
    }

    /**
     * The argument order differs from the field order: each table type's column list comes before
     * its definition list, and the two history beans come last.
     */
    public ProjectPropertyInfo(int projectId, List<PropertyColumnBean> eventPropertyColumn,
        List<PropertyBean> eventPropertyBean, List<PropertyColumnBean> profilePropertyColumn,
        List<PropertyBean> profilePropertyBean, PropertyHistoryBean latestHistoryByEventType,
        PropertyHistoryBean latestHistoryByProfileType) {
      this.eventMaxHistory = latestHistoryByEventType;
      this.profileMaxHistory = latestHistoryByProfileType;
      this.eventPropertyColumn = eventPropertyColumn;
      this.eventPropertyBean = eventPropertyBean;
      this.profilePropertyColumn = profilePropertyColumn;
      this.profilePropertyBean = profilePropertyBean;
      this.projectId = projectId;
    }

    /**
     * The history beans are not checked, so a project with no history rows can still be complete.
     */
    public boolean checkInfoComplete() {
      return eventPropertyBean != null
          && eventPropertyColumn != null
          && profilePropertyBean != null
          && profilePropertyColumn != null;
    }

    /**
     * Each logged value is true when that field is null, which shows which part failed to load.
     */
    public void nullCheckDebug() {
      logger.info(
          "null check, "
              + "eventPropertyBean={}, eventPropertyColumn={}, profilePropertyBean={}"
              + ", profilePropertyColumn={}, eventMaxHistory={}, profileMaxHistory={}",
          eventPropertyBean == null, eventPropertyColumn == null, profilePropertyBean == null,
          profilePropertyColumn == null, eventMaxHistory == null, profileMaxHistory == null);
    }

    /**
     * Table type 0 selects the event list and 1 the profile list; any other value, such as 2,
     * throws.
     */
    public List<PropertyBean> getDefineList(int tableType) throws SensorsAnalyticsException {
      if (tableType == 0) {
        return eventPropertyBean;
      } else if (tableType == 1) {
        return profilePropertyBean;
      } else {
        throw new SensorsAnalyticsException("bad table type " + tableType);
      }
    }

    public List<PropertyColumnBean> getColumnBeanList(int tableType)
        throws SensorsAnalyticsException {
      if (tableType == 0) {
        return eventPropertyColumn;
      } else if (tableType == 1) {
        return profilePropertyColumn;
      } else {
        throw new SensorsAnalyticsException("bad table type " + tableType);
      }
    }

    public List<PropertyColumnBean> getEventPropertyColumn() {
      return eventPropertyColumn;
    }

    public void setEventPropertyColumn(
        List<PropertyColumnBean> eventPropertyColumn) {
      this.eventPropertyColumn = eventPropertyColumn;
    }

    public List<PropertyBean> getEventPropertyBean() {
      return eventPropertyBean;
    }

    public void setEventPropertyBean(List<PropertyBean> eventPropertyBean) {
      this.eventPropertyBean = eventPropertyBean;
    }

    public List<PropertyColumnBean> getProfilePropertyColumn() {
      return profilePropertyColumn;
    }

    public void setProfilePropertyColumn(
        List<PropertyColumnBean> profilePropertyColumn) {
      this.profilePropertyColumn = profilePropertyColumn;
    }

    public List<PropertyBean> getProfilePropertyBean() {
      return profilePropertyBean;
    }

    public void setProfilePropertyBean(List<PropertyBean> profilePropertyBean) {
      this.profilePropertyBean = profilePropertyBean;
    }

    public int getProjectId() {
      return projectId;
    }

    public void setProjectId(int projectId) {
      this.projectId = projectId;
    }
  }

  /**
   * Opens one pooled connection with auto-commit off so that all reads run in one transaction; any
   * failure is logged, rolled back and rethrown as a SQLException with a fixed message, and the
   * connection is closed in every case.
   */
  public ProjectPropertyInfo getProjectPropertyInfo(int projectId) throws SQLException {
    PropertyDao propertyDao = new PropertyDao();
    PropertyColumnDao propertyColumnDao = new PropertyColumnDao();
    PropertyHistoryDao propertyHistoryDao = new PropertyHistoryDao();

    Connection conn = null;
    try {
      conn = MetaConnectionPool.getConnection();
      conn.setAutoCommit(false);

      List<PropertyBean> allPropertyDefine = propertyDao.getByProjectId(conn, projectId);

      // Column rows are fetched for the ids of every definition in the project and are split by
      // table type further down.
      Set<Integer> propertyDefineIdSet = allPropertyDefine.stream()
          .map(PropertyBean::getId).collect(Collectors.toSet());

      List<PropertyColumnBean> allPropertyColumn = propertyColumnDao
          .getByPropertyIdSet(conn, propertyDefineIdSet);

      // table type 0 is the event table, 1 the profile table
      PropertyHistoryBean latestHistoryByEventType =
          propertyHistoryDao.getLatestHistoryByProjectAndTableType(
              conn, projectId, 0);

      PropertyHistoryBean latestHistoryByProfileType =
          propertyHistoryDao.getLatestHistoryByProjectAndTableType(
              conn, projectId, 1);

      // Definitions whose table type is neither 0 nor 1 land in neither list, and the filters
      // below leave out their columns too.
      List<PropertyBean> eventProperties = allPropertyDefine.stream()
          .filter(e -> e.getTableType() == 0).collect(Collectors.toList());
      List<PropertyBean> profileProperties = allPropertyDefine.stream()
          .filter(e -> e.getTableType() == 1).collect(Collectors.toList());

      List<Integer> eventDefineIds = eventProperties.stream()
          .map(PropertyBean::getId).collect(Collectors.toList());
      List<Integer> profileDefineIds = profileProperties.stream()
          .map(PropertyBean::getId).collect(Collectors.toList());

      // A column goes to the event part when its define id is one of the event definitions; with
      // define 7 of type 0 and define 9 of type 1, a column of define 9 goes only to the profile
      // list.
      List<PropertyColumnBean> eventPropertyColumn = allPropertyColumn.stream()
          .filter(e -> eventDefineIds.contains(e.getPropertyDefineId()))
          .collect(Collectors.toList());
      List<PropertyColumnBean> profilePropertyColumn = allPropertyColumn.stream()
          .filter(e -> profileDefineIds.contains(e.getPropertyDefineId()))
          .collect(Collectors.toList());

      return new ProjectPropertyInfo(projectId, eventPropertyColumn,
          eventProperties, profilePropertyColumn, profileProperties,
          latestHistoryByEventType, latestHistoryByProfileType);
    } catch (Exception e) {
      logger.error("mysql query error", e);
      try {
        DbUtils.rollback(conn);
      } catch (Exception e1) {
        logger.error("mysql rollback error", e1);
      }
      // The original exception is only logged, so callers get this message without it attached as
      // the cause.
      throw new SQLException("fail to get property metadata");
    } finally {
      // closeQuietly accepts a null connection, so no check is needed when getConnection itself
      // failed.
      DbUtils.closeQuietly(conn);
    }
  }

  /**
   * Checks the static cache first, then queries event_define; null means no non-virtual event of
   * that name exists in the project, and because misses are not cached every later call for that
   * name queries again.
   */
  public Integer getEventIdOfEventName(String name, int projectId) throws SQLException {
    // Rows whose virtual column equals this value are excluded, so only non-virtual events resolve
    // to an id.
    final int virtualEvent = 1;
    Integer cachedResult = eventIdCache.get(projectId, name);
    if (cachedResult != null) {
      cacheHitCounterGroup.hitByKey("getEventIdOfEventName");
      return cachedResult;
    }
    cacheHitCounterGroup.missByKey("getEventIdOfEventName");

    String sql = "SELECT `id` FROM `event_define` WHERE `name`=?"
        + " AND `virtual`!=? AND `project_id` = ?";
    Map<String, Object> stringObjectMap = queryFirstRecord(sql, name, virtualEvent,
        projectId);
    if (stringObjectMap == null) {
      logger.debug("Event {} not exists now.", name);
      return null;
    }
    Integer id = (Integer) stringObjectMap.get("id");
    cacheEventId(name, id, projectId);
    return id;
  }

  private void cacheEventId(String name, Integer id, Integer projectId) {
    eventIdCache.put(projectId, name, id);
  }


  /**
   * Shared by the single-row property_define lookups: it logs the SQL with its parameters, reads
   * the first matching row and maps it to a bean, recording a hit under the given key when a row
   * exists and a miss when it does not.
   */
  protected PropertyBean getPropertyBeanFromMySql(String cacheCounterKey,
      String sql, Object... params) throws SQLException {
    final List<String> logParams = new ArrayList<>();
    for (Object o : params) {
      logParams.add(o.toString());
    }
    logger.debug("query property_define, sql=[{}], params=[{}]", sql, Joiner.on(",").join(logParams));
    Map<String, Object> m = queryFirstRecord(sql, params);
    if (m == null) {
      cacheHitCounterGroup.missByKey(cacheCounterKey);
      return null;
    } else {
      cacheHitCounterGroup.hitByKey(cacheCounterKey);
      return BeanMapper.mapToPropertyBean(m);
    }
  }

  /**
   * Follows the same pattern as the property_define helper above, but maps the row to a
   * PropertyColumnBean.
   */
  private PropertyColumnBean queryPropertyColumn(String cacheCounterKey, String sql,
      Object... params) throws SQLException {
    final List<String> logParams = new ArrayList<>();
    for (Object o : params) {
      logParams.add(o.toString());
    }
    logger.debug("query property_column, sql=[{}], params=[{}]",
        sql, Joiner.on(",").join(logParams));
    Map<String, Object> m = queryFirstRecord(sql, params);
    if (m == null) {
      cacheHitCounterGroup.missByKey(cacheCounterKey);
      return null;
    } else {
      cacheHitCounterGroup.hitByKey(cacheCounterKey);
      return BeanMapper.mapToPropertyColumnBean(m);
    }
  }

  /**
   * Looks up one definition by table type, name and project, counting under
   * q_mysql_by_tableType_propName.
   */
  public PropertyBean getPropertyBeanFromMySql(int tableType,
      String propName, int projectId) throws SQLException {
    return getPropertyBeanFromMySql("q_mysql_by_tableType_propName",
        "SELECT * FROM `property_define` WHERE `table_type`=? AND `name`=?"
            + " AND `project_id`=?", tableType, propName, projectId);
  }

  /**
   * Looks up by primary id only, with no project filter.
   */
  public PropertyBean getPropertyBeanFromMySql(int propId) throws SQLException {
    return getPropertyBeanFromMySql("q_mysql_by_propId",
        "SELECT * FROM `property_define` WHERE `id`=?", propId);
  }

  /**
   * Selects a definition's column row for one data type; returns null when that definition has no
   * column of that type.
   */
  public PropertyColumnBean getPropertyColumnBeanFromMySql(int pdId,
      int targetDataType) throws SQLException {
    return queryPropertyColumn("q_mysql_property_column_bean",
        "SELECT * FROM `property_column` WHERE `property_define_id`=?"
            + " AND `data_type`=?", pdId, targetDataType);
  }

  /**
   * Returns every definition of one table type in the project as a mutable ArrayList, empty when
   * there are none, and counts no hit or miss.
   */
  public List<PropertyBean> getPropertyBeanByTableType(int tableType, int projectId)
      throws SQLException {
    return query("SELECT * FROM property_define where table_type=? and project_id=?",
        tableType, projectId).stream().map(BeanMapper::mapToPropertyBean)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Despite its name, this returns a PropertyBean from property_define, running the same query
   * under the same counter key as getPropertyBeanFromMySql(int, String, int).
   */
  public PropertyBean getPropertyColumn(int tableType, String propName, int projectId)
      throws SQLException {
    return getPropertyBeanFromMySql("q_mysql_by_tableType_propName",
        "SELECT * FROM `property_define` WHERE `table_type`=? AND `name`=?"
            + " AND `project_id`=?", tableType, propName, projectId);
  }

}
