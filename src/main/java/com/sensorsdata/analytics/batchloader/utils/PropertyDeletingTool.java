/*
 * Removes named event or user properties from one project. It first checks that no loader
 * transaction is left unfinished. It then keeps only the requested names that the project actually
 * defines, and gathers the matching logical table and its physical tables. applyPropertyDeletion
 * builds one transaction list: a comment command, a view rewrite over the kept properties, and a
 * DROP COLUMN per physical table and deleted column. It logs and runs that list through TxnRunner,
 * then deletes the metadata rows, records the dropped column names and calls an external shell
 * script for dictionary data. The projectBean field is set in run and read by every later step, so
 * the helpers depend on run having loaded it.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.sql.ViewSqlGen;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.db.dao.PropertyColumnDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDeletedColumnDao;
import com.sensorsdata.analytics.common.db.dao.PropertyHistoryDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.common.utils.ShellUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class PropertyDeletingTool extends BatchLoaderJob {

  private static final Logger logger = LoggerFactory.getLogger(PropertyDeletingTool.class);

  /**
   * Resolved from the first argument in run and null until then; every deletion helper reads its
   * id or name.
   */
  private ProjectBean projectBean;

  public static void main(String[] args) throws Exception {
    // ToolRunner parses generic Hadoop options before calling run, and run's result becomes the
    // exit code: 0 for success or nothing to delete, -1 for a wrong argument count, 1 for any
    // failure.
    System.exit(ToolRunner.run(new PropertyDeletingTool(), args));
  }

  /**
   * Registers the transaction functions, then refuses to go on while the loader transaction log
   * still holds unfinished entries, so a new deletion is not started on top of a half-applied
   * transaction.
   */
  public void txnInitAndCheck() throws IOException, SensorsAnalyticsException, SQLException {

    FunctionRegister.initAll();

    //  加载未完成事务列表
    final LoaderTxnLogDao loaderTxnLogDao = new LoaderTxnLogDao();
    final List<?> unfinishedTxns = loaderTxnLogDao.getUnfinished();
    logger.info("unfinishedTxns.size={}", unfinishedTxns.size());

    //  如果存在则: 报错退出
    if (!unfinishedTxns.isEmpty()) {
      throw new SensorsAnalyticsException(
          String.format("can not start loader, 1.6 version"
              + " un-commit txn files exits, please finish txns manually. size=%d", unfinishedTxns.size()));
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    try {
      // Setup, the Impala client and the transaction check all run before the arguments are
      // validated. The finally block's finish still runs on every return path, including the early
      // -1 and 0 returns.
      init();

      //  初始化 impala client
      SharedImpalaClient.init(getImpalaConfigInfo());

      //  检查事务框架
      txnInitAndCheck();

      //  args: projectName, tableType, property
      if (args.length != 3) {
        logger.error("property deleting tool has 3 arguments: projectName, tableType and propertyNames");
        return -1;
      }

      String projectName = args[0];
      String tableType = args[1];
      // StringUtils.split drops empty tokens, so "a,,b" gives [a, b], and an argument made only of
      // commas gives an empty array, which is handled just below.
      String[] propertyNames = StringUtils.split(args[2], ",");
      logger.info("project={}", projectName);
      logger.info("tableType={}", tableType);
      logger.info("properties={}", propertyNames);

      if (propertyNames.length == 0) {
        logger.warn("have no property to delete.");
        return 0;
      }

      // The set removes repeated names. It must stay mutable because removeNonexistentProperties
      // deletes unknown names from it in place.
      Set<String> propertiesName = new HashSet<>();
      Collections.addAll(propertiesName, propertyNames);

      ProjectDao projectDao = new ProjectDao();
      projectBean = projectDao.getProjectByName(projectName);
      if (null == projectBean) {
        throw new SensorsAnalyticsException(String.format("no project name is [%s]", projectName));
      }

      // event 和 profile 分开处理
      if ("event".equals(tableType)) {
        logger.info("begin to delete event property");
        deleteEventProperties(propertiesName);
      } else if ("profile".equals(tableType)) {
        logger.info("begin to delete user property");
        deleteProfileProperties(propertiesName);
      } else {
        throw new Exception(String.format("to delete property error, plz check table type. type=%s", tableType));
      }

      logger.info("succeed to delete property.");

    } catch (Exception e) {
      logger.error("failed to delete property", e);
      return 1;
    } finally {
      //  释放进程占用等
      finish();
    }

    return 0;
  }

  /**
   * Loads all event properties of the project and drops unknown names from the request. It then
   * sorts the event logical table's physical tables into the lists that applyPropertyDeletion
   * needs.
   */
  private void deleteEventProperties(Set<String> propertyNames) throws Exception {
    PropertyDao propertyDao = new PropertyDao();
    List<PropertyBean> propertyBeans = propertyDao.getAllEventsPropertiesByProjectId(projectBean.getId());
    removeNonexistentProperties(projectBean, propertyNames, propertyBeans);

    List<PhysicalTableBean> notMovedPhysical;
    List<PhysicalTableBean> parquetTables;
    List<PhysicalTableBean> ingestingTables;
    List<PhysicalTableBean> stagingTables;
    //  保存表的信息
    TableDao tableDao = new TableDao();
    ///  0 代表的 事件表
    TableBean eventLogicalTable = tableDao.getTableByProjectAndTypeFirst(projectBean.getId(), 0);
    if (eventLogicalTable == null) {
      String errMsg = String.format(
          "fail to do property deletion. tables not ready for projectId=%d, eventLogicalTable=%s",
          projectBean.getId(), ObjectUtils.identityToString(eventLogicalTable));
      logger.error(errMsg);
      throw new SensorsAnalyticsException(errMsg);
    }
    PhysicalTableDao physicalTableDao = new PhysicalTableDao();
    //  保存物理表基本信息
    List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesOfLogicalTableId(eventLogicalTable.getId());
    // An event table with no physical tables is treated as not ready, and the job aborts before
    // any transaction is built.
    if (physicalTables.isEmpty()) {
      String errMsg = String.format(
          "fail to do property deletion. physical tables size=0, projectId=%d, eventLogicalTable=%s",
          projectBean.getId(), ObjectUtils.identityToString(eventLogicalTable));
      logger.error(errMsg);
      throw new SensorsAnalyticsException(errMsg);
    }
    // Columns are dropped from every physical table whose WOS status is not MOVEDOUT. The check
    // ignores case, and a null status is kept. For tables with statuses INGESTING, STAGING and
    // MOVEDOUT, only the first two get DROP COLUMN commands.
    notMovedPhysical = new ArrayList<>(
        physicalTables.stream()
            .filter(p -> !StringUtils.equalsIgnoreCase(p.getWosStatus(), "MOVEDOUT"))
            .collect(Collectors.toList()));
    // The Parquet, INGESTING and STAGING lists are used only to regenerate the view. The Parquet
    // list is chosen by table format, the other two by exact status.
    parquetTables = physicalTables.stream()
        .filter(p -> p.getTableFormat().equals("PARQUET"))
        .collect(Collectors.toList());
    ingestingTables = physicalTables.stream()
        .filter(p -> "INGESTING".equals(p.getWosStatus()))
        .collect(Collectors.toList());
    stagingTables = physicalTables.stream()
        .filter(p -> "STAGING".equals(p.getWosStatus()))
        .collect(Collectors.toList());

    MetaDataParams metaDataParams = new MetaDataParams(
        propertyNames, propertyBeans, eventLogicalTable, notMovedPhysical, parquetTables, ingestingTables, stagingTables
    );

    applyPropertyDeletion(metaDataParams, Boolean.TRUE);
  }


  /**
   * Follows the same flow for user properties, using the profile logical table (type code 1) and a
   * different split of its physical tables.
   */
  private void deleteProfileProperties(Set<String> propertyNames) throws Exception {
    PropertyDao propertyDao = new PropertyDao();
    List<PropertyBean> propertyBeans = propertyDao.getUsesProfilesByProjectId(projectBean.getId());
    removeNonexistentProperties(projectBean, propertyNames, propertyBeans);

    //  保存表的信息
    TableDao tableDao = new TableDao();
    ///  1 代表的 用户表
    TableBean profileTables = tableDao.getTableByProjectAndTypeFirst(projectBean.getId(), 1);
    if (profileTables == null) {
      String errMsg = String.format(
          "fail to do property deletion. profileTables not ready for projectId=%d, eventLogicalTable=%s",
          projectBean.getId(), ObjectUtils.identityToString(profileTables));
      logger.error(errMsg);
      throw new SensorsAnalyticsException(errMsg);
    }
    PhysicalTableDao physicalTableDao = new PhysicalTableDao();
    //  保存物理表基本信息
    List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesOfLogicalTableId(profileTables.getId());
    if (physicalTables.isEmpty()) {
      String errMsg = String.format(
          "fail to do property deletion. physical profileTables size=0, projectId=%d, eventLogicalTable=%s",
          projectBean.getId(), ObjectUtils.identityToString(profileTables));
      logger.error(errMsg);
      throw new SensorsAnalyticsException(errMsg);
    }

    // For profiles, every physical table is passed in the ingesting slot of the view, and the drop
    // list is empty. Deletion therefore rewrites the view and cleans metadata but emits no DROP
    // COLUMN commands.
    MetaDataParams metaDataParams = new MetaDataParams(propertyNames, propertyBeans, profileTables, Collections.emptyList(),
        Collections.emptyList(), physicalTables, Collections.emptyList());

    applyPropertyDeletion(metaDataParams, Boolean.FALSE);
  }

  /**
   * Splits the project's properties into those to delete and those to keep, builds and runs one
   * transaction, and then removes metadata. isEvent only decides whether the dictionary script is
   * called in user mode.
   */
  private void applyPropertyDeletion(MetaDataParams metaDataParams, Boolean isEvent) throws Exception {


    List<PropertyBean> allPropertyBeans = new ArrayList<>();
    List<PropertyBean> deletePropertyBeans = new ArrayList<>();

    // Matching is by exact name. If every requested name was unknown, the delete list is empty:
    // only the comment command runs, and the metadata loop does nothing.
    for (PropertyBean propertyBean : metaDataParams.getAllProperties()) {
      //  属性定义在 pending 列表里面了
      if (metaDataParams.getPropertyNames().contains(propertyBean.getName())) {
        deletePropertyBeans.add(propertyBean);
      } else {
        allPropertyBeans.add(propertyBean);
      }
    }

    // 构造事务
    CmdBuilder cmdBuilder = new CmdBuilder();
    //  事务开始标记
    cmdBuilder.newList();

    //  事务 1: 注释
    cmdBuilder.newCmd();
    cmdBuilder.desc("comments");
    // Records the job kind, the project id and the requested names, joined by comma and newline,
    // in the transaction log.
    cmdBuilder.op("comments", Joiner.on("\n").join("property_deletion", "projectId=" + projectBean.getId(), "properties=" + Joiner.on(",\n").join(metaDataParams.getPropertyNames())));
    cmdBuilder.chk("false");
    cmdBuilder.doneCmd();

    // 找到需要删除的所有属性的所有 properties id
    Set<Integer> deletePropertyBeansSet = deletePropertyBeans.stream()
        .map(PropertyBean::getId).collect(Collectors.toSet());

    //  收集 pending 属性的最终属性
    Set<Integer> pendingToPropertyIdSet = allPropertyBeans.stream()
        .map(PropertyBean::getId)
        .collect(Collectors.toSet());

    // Column rows of the deleted properties are read now, before the metadata delete removes them,
    // so their column names can still be recorded afterwards.
    PropertyColumnDao propertyColumnDao = new PropertyColumnDao();
    List<PropertyColumnBean> deletePropertyColumnList = propertyColumnDao.getByPropertyIdSet(deletePropertyBeansSet);
    Map<Integer, List<PropertyColumnBean>> deletePropertyColumnMap = new HashMap<>();

    // Groups those column rows by owning property id, so a property with several columns maps to a
    // list holding each of them.
    for (PropertyColumnBean columnBean : deletePropertyColumnList) {
      Integer id = columnBean.getPropertyDefineId();
      if (deletePropertyColumnMap.containsKey(id)) {
        deletePropertyColumnMap.get(id).add(columnBean);
      } else {
        List<PropertyColumnBean> columnBeans = new ArrayList<>();
        columnBeans.add(columnBean);
        deletePropertyColumnMap.put(id, columnBeans);
      }
    }

    // Column rows of the kept properties describe the columns the rewritten view still exposes.
    List<PropertyColumnBean> pendingPropertyColumnList = propertyColumnDao.getByPropertyIdSet(pendingToPropertyIdSet);

    // The view is only rewritten when something is being deleted. It is built from the kept
    // properties alone, and this command is queued ahead of the DROP COLUMN commands, so the view
    // stops referencing the columns before they are dropped.
    if (!deletePropertyBeans.isEmpty()) {
      //  事务 update view
      ViewSqlGen viewSqlGen = new ViewSqlGen(
          metaDataParams.getLogical(),
          metaDataParams.getParqTable(),
          metaDataParams.getIngestingTable(),
          metaDataParams.getStagingTable(),
          allPropertyBeans,
          pendingPropertyColumnList);
      cmdBuilder.newCmd();
      cmdBuilder.desc("alter table view final");
      cmdBuilder.op("impala_sql", viewSqlGen.genAlterSql());
      cmdBuilder.chk("false");
      cmdBuilder.doneCmd();
    }

    //  遍历 impala 表
    for (PhysicalTableBean physicalTableBean : metaDataParams.getToDeletePhysicals()) {
      // 遍历需要删除的属性
      for (PropertyBean propertyBean : deletePropertyBeans) {
        // A property with no view column name gets no DROP COLUMN command. The table and column
        // names go into the SQL without quoting.
        if (propertyBean.getViewColumnName() != null) {
          //  事务: 删除 impala 字段: alter
          String sql = String.format("ALTER TABLE %s DROP COLUMN %s", physicalTableBean.getTableName(), propertyBean.getViewColumnName());
          cmdBuilder.newCmd();
          cmdBuilder.desc("drop column");
          cmdBuilder.op("impala_sql", sql);
          cmdBuilder.chk("false");
          cmdBuilder.doneCmd();
        }
      }
    }

    // Closes the command list; nothing has been executed until the writeLogAndRun call below.
    cmdBuilder.doneList();

    //  写 log 并执行
    TxnRunner.writeLogAndRun(new LoaderTxnLogDao(), FunctionContext.newInstance(), "property_deletion,projectId=" + projectBean.getId(), cmdBuilder.getList());


    // Metadata is touched only after writeLogAndRun returns. If it throws, run reports failure and
    // the property definitions stay in place.
    ProjectDao projectDao = new ProjectDao();
    PropertyDao propertyDao = new PropertyDao();
    PropertyHistoryDao propertyHistoryDao = new PropertyHistoryDao();
    PropertyDeletedColumnDao propertyDeletedColumnDao = new PropertyDeletedColumnDao();

    //  外部属性 property 需要删除
    Map<Integer, List<String>> externalPropertyMap = new HashMap<>();

    // For each deleted property, rows are removed from the definition, event relation, column and
    // history tables, in that order. Each column name read earlier is then recorded with the table
    // type, project and property name, and the four delete counts are logged.
    for (PropertyBean bean : deletePropertyBeans) {
      //  0. 删除 property_define
      int count1 = propertyDao.deletePropertyById(bean.getId());
      //  1. 删除 property_event_rel
      int count2 = propertyDao.deleteEventPropertyByPropertyId(bean.getId());
      //  2. 删除 property_column
      int count3 = propertyColumnDao.deletePropertyColumnByPropertyDefineId(bean.getId());
      //  3. 删除 property_history
      int count4 = propertyHistoryDao.deletePropertyHistoryByPropertyDefineId(bean.getId());
      //  结束. 删除记录待删除的字段
      List<PropertyColumnBean> columnBeans = deletePropertyColumnMap.getOrDefault(bean.getId(), Collections.emptyList());
      for (PropertyColumnBean columnBean : columnBeans) {
        propertyDeletedColumnDao.insertIntoTable(bean.getTableType(), bean.getProjectId(), columnBean.getColumnName(), bean.getName());
      }
      // Properties that have a dictionary are grouped by project id, so one script call per
      // project covers all of them.
      if (bean.hasDict()) {
        externalPropertyMap.computeIfAbsent(bean.getProjectId(), (Function<Integer, List<String>>) integer -> new ArrayList<>()).add(bean.getName());
      }
      logger.info("delete property={} meta, propertyDefineCount={}, eventPropertyCount={}，propertyColumnCount={}, propertyHistoryCount={}",
          bean.toString(), count1, count2, count3, count4);
    }

    //  删除字典信息
    if (!externalPropertyMap.isEmpty()) {
      removeExternalProperties(projectDao, externalPropertyMap, isEvent);
    }
  }


  /**
   * Holder with final fields that carries the requested names, the project's properties and the
   * table lists from the event or profile path into applyPropertyDeletion; the references are
   * stored as given.
   */
  private class MetaDataParams {

    private final Set<String> propertyNames;

    private final List<PropertyBean> allProperties;

    private final TableBean logical;
    /**
     * Physical tables that receive a DROP COLUMN per deleted property; empty for profiles.
     */
    private final List<PhysicalTableBean> toDeletePhysicals;

    /**
     * These three lists go straight to ViewSqlGen for the view rewrite.
     */
    private final List<PhysicalTableBean> parqTable;
    private final List<PhysicalTableBean> ingestingTable;
    private final List<PhysicalTableBean> stagingTable;

    public MetaDataParams(Set<String> propertyNames, List<PropertyBean> allProperties, TableBean logical,
                          List<PhysicalTableBean> toDeletePhysicals, List<PhysicalTableBean> parqTable,
                          List<PhysicalTableBean> ingestingTable, List<PhysicalTableBean> stagingTable) {
      this.propertyNames = propertyNames;
      this.allProperties = allProperties;
      this.logical = logical;
      this.toDeletePhysicals = toDeletePhysicals;
      this.parqTable = parqTable;
      this.ingestingTable = ingestingTable;
      this.stagingTable = stagingTable;
    }

    public Set<String> getPropertyNames() {
      return propertyNames;
    }

    public List<PropertyBean> getAllProperties() {
      return allProperties;
    }

    public TableBean getLogical() {
      return logical;
    }

    public List<PhysicalTableBean> getToDeletePhysicals() {
      return toDeletePhysicals;
    }

    public List<PhysicalTableBean> getParqTable() {
      return parqTable;
    }

    public List<PhysicalTableBean> getIngestingTable() {
      return ingestingTable;
    }

    public List<PhysicalTableBean> getStagingTable() {
      return stagingTable;
    }
  }

  /**
   * <p>
   * 删除元数据中不存在的事件属性或用户属性名称
   * </p>
   *
   * @param projectBean 项目信息
   * @param properties  待删除属性
   * @param propertyNames 对应类型的属性列表
   */
  private void removeNonexistentProperties(ProjectBean projectBean, Set<String> properties, List<PropertyBean> propertyNames) {
    // Compares by exact name against the loaded definitions and removes unknown names from the
    // caller's set in place. The TreeSet keeps the summary log sorted. Example: a request {a, x}
    // against defined {a, b} logs x and leaves {a}.
    Set<String> existsProperties = propertyNames.stream().map(PropertyBean::getName).collect(Collectors.toSet());
    Set<String> allNotExistsProperties = new TreeSet<>();

    for (String property : properties) {
      if (!existsProperties.contains(property)) {
        logger.warn("property name not exists, [propertyName={}, projectName={}]", property, projectBean.getName());
        allNotExistsProperties.add(property);
      }
    }
    if (!allNotExistsProperties.isEmpty()) {
      logger.warn("properties names not exists, [allNotExistsProperties.size={}, projectName={}, allNotExistsProperties={}]",
          allNotExistsProperties.size(), projectBean.getName(), allNotExistsProperties);
      properties.removeAll(allNotExistsProperties);
    }
  }

  /**
   * <p>
   * 外部属性删除
   * </p>
   */
  private void removeExternalProperties(ProjectDao projectDao,
      Map<Integer, List<String>> externalPropertyMap, boolean isEvent) throws Exception {
    logger.info("start remove external property, type = {}", isEvent);
    for (Map.Entry<Integer, List<String>> entry : externalPropertyMap.entrySet()) {
      // Builds one option per dictionary property by appending __dict, e.g. [city, age] becomes
      // "-n city__dict -n age__dict".
      String propertyName = entry.getValue()
          .stream()
          .map(str -> "-n " + str + "__dict")
          .collect(Collectors.joining(" "));
      // For each entry, the project name is looked up again by id, and the script path is built
      // from the install home.
      String cmd = String.format("%s/web/bin/sa_view_tools.sh external_property remove -p %s %s",
          SensorsAnalyticsUtils.getSAHome(), projectDao.getProjectById(entry.getKey())
              .getName(), propertyName);
      // User properties add -u true; event properties run without it.
      if (!isEvent) {
        cmd += " " + "-u true";
      }
      ShellUtils.call(cmd, new HashMap<>());
    }
  }
}
