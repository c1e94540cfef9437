/*
 * Brings the physical tables and Impala views in line with property metadata for one project,
 * covering the event table and the profile table. addColumns checks each table for properties that
 * still lack a view column name or a physical column name, or for a property history id beyond the
 * one recorded on the table. For each table that needs it, free variable names are chosen from
 * pools built from DESCRIBE output, known metadata and deleted columns. A command list is then
 * built: add columns, alter the view, update the MySQL rows. TxnRunner logs and runs it, and
 * verifyEventColumns adds any recorded column still missing from the Parquet event table.
 */
package com.sensorsdata.analytics.batchloader.daemon.metadata;

import com.esotericsoftware.kryo.Kryo;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.sql.ViewSqlGen;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.StringListArg;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.StringPairListArg;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.BatchLoaderSchemaManager;
import com.sensorsdata.analytics.batchloader.parquet.common.ParquetTableUtil;
import com.sensorsdata.analytics.batchloader.utils.SchemaDescParser;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.PropertyDeletedColumnBean;
import com.sensorsdata.analytics.common.db.bean.PropertyHistoryBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDeletedColumnDao;
import com.sensorsdata.analytics.common.db.sql.FieldsPattern;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.metadata.ColumnAddingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class TableSchemaUpdater extends BatchLoaderSchemaManager {
    private static final Logger log = LoggerFactory.getLogger(TableSchemaUpdater.class);
    /**
     * Shared by every instance: it both filters DESCRIBE output down to variable field names and
     * is handed to calcNewFieldName when new names are generated, so names that are read and names
     * that are produced follow the same pattern.
     */
    private static FieldsPattern fieldsPattern = new FieldsPattern();
    /**
     * Used only to deep-copy property beans so the lists passed in are left untouched; Kryo
     * instances are not thread-safe, so one updater must not run two add paths at the same time.
     */
    private Kryo kryo;

    /**
     * Mutable holder the caller fills through setters before calling addColumns; the fields are
     * package-private, and the physical table lists must be set, because the stream filters below
     * dereference them without a null check.
     */
    public static class ColumnAdderContext {
        /**
         * 项目ID
         */
        int project;

        /**
         * 事件表元数据
         */
        TableBean eventTable;

        /**
         * 用户表元数据
         */
        TableBean profileTable;

        /**
         * 用户表物理表集合
         */
        List<PhysicalTableBean> profilePhysicalTableList;

        /**
         * 事件表物理表集合
         */
        List<PhysicalTableBean> eventPhysicalTableList;

        /**
         * @return String
         */
        @Override
        public String toString() {
            return "ColumnAdderContext{"
                    + "eventPhysicalTableList=" + eventPhysicalTableList
                    + ", project=" + project
                    + ", eventTable=" + eventTable
                    + ", profileTable=" + profileTable
                    + ", profilePhysicalTableList=" + getProfilePhysicalTableList()
                    + '}';
        }

        /**
         * @return List
         */
        public List<PhysicalTableBean> getProfilePhysicalTableList() {
            return profilePhysicalTableList;
        }

        /**
         * @param profilePhysicalTableList List
         */
        public void setProfilePhysicalTableList(List<PhysicalTableBean> profilePhysicalTableList) {
            this.profilePhysicalTableList = profilePhysicalTableList;
        }

        /**
         * @param tableFormat String
         * @param wosStatus String
         * @return List
         */
        public List<PhysicalTableBean> profileFindPhysical(String tableFormat, String wosStatus) {
            // Returns a new list of profile physical tables whose format and WOS status both match
            // case-insensitively, for example "kudu" matching "KUDU"; profilePhysicalTableList
            // must have been set first.
            return filterPhysicalTables(profilePhysicalTableList, tableFormat, wosStatus);
        }

        /**
         * @param tables List
         * @param tableFormat String
         * @param wosStatus String
         * @return List
         */
        private List<PhysicalTableBean> filterPhysicalTables(List<PhysicalTableBean> tables,
                                                             String tableFormat,
                                                             String wosStatus) {
            // The explicit null checks matter because StringUtils.equalsIgnoreCase(null, null) is
            // true, so without them a null wosStatus or tableFormat argument would select rows
            // whose stored value is also null.
            return tables.stream()
                    .filter(table -> table.getWosStatus() != null
                            && table.getTableFormat() != null
                            && StringUtils.equalsIgnoreCase(table.getWosStatus(), wosStatus)
                            && StringUtils.equalsIgnoreCase(table.getTableFormat(), tableFormat))
                    .collect(Collectors.toList());
        }

        /**
         * @return List
         */
        public List<PhysicalTableBean> getEventPhysicalTableList() {
            return eventPhysicalTableList;
        }

        /**
         * @param eventPhysicalTableList List
         */
        public void setEventPhysicalTableList(List<PhysicalTableBean> eventPhysicalTableList) {
            this.eventPhysicalTableList = eventPhysicalTableList;
        }

        /**
         * @return TableBean
         */
        public TableBean getEventTable() {
            return eventTable;
        }

        /**
         * @param eventTable TableBean
         */
        public void setEventTable(TableBean eventTable) {
            this.eventTable = eventTable;
        }

        /**
         * @return TableBean
         */
        public TableBean getProfileTable() {
            return profileTable;
        }

        /**
         * @param profileTable TableBean
         */
        public void setProfileTable(TableBean profileTable) {
            this.profileTable = profileTable;
        }

        /**
         * @return int
         */
        public int getProject() {
            return project;
        }

        /**
         * @param project int
         */
        public void setProject(int project) {
            this.project = project;
        }

    }

    /**
     * Each updater owns one Kryo, which both the event and the profile paths use for their copies.
     */
    public TableSchemaUpdater() throws Exception {
        kryo = new Kryo();
    }

    /**
     * 为事件表及用户表添加字段，并更新 mysql 元数据
     *
     * @param context ColumnAdderContext
     * @param meta TableMeta
     */
    public void addColumns(ColumnAdderContext context, TableMeta meta) throws Exception {
        // The project's property info supplies max history, property defines and property columns
        // for both event and profile tables; an incomplete snapshot stops the whole run before
        // anything is compared or changed.
        SchemaManager.ProjectPropertyInfo info = meta.getSchemaManager().getProjectPropertyInfo(context.getProject());
        if (!info.checkInfoComplete()) {
            // nullCheckDebug is called on the incomplete info before the exception is thrown, so
            // its output sits next to the failure.
            info.nullCheckDebug();
            throw new SensorsAnalyticsException("bad project property info, not complete, projectId=" + context.getProject());
        }
        // Both decisions come from the same info snapshot, taken before either update runs; the
        // event update always runs before the profile update when both are needed.
        boolean needUpdateEvent = hasSchemaChange(context.getEventTable(), info.getEventMaxHistory(),
                info.getEventPropertyBean(), info.getEventPropertyColumn());
        boolean needUpdateProfile = hasSchemaChange(context.getProfileTable(), info.getProfileMaxHistory(),
                info.getProfilePropertyBean(), info.getProfilePropertyColumn());
        if (needUpdateEvent) {
            addEventColumns(context, info.getEventMaxHistory(), info.getEventPropertyBean(), info.getEventPropertyColumn());
        }
        if (needUpdateProfile) {
            updateSchemaForProfile(context, info.getProfileMaxHistory(),
                    info.getProfilePropertyBean(), info.getProfilePropertyColumn());
        }
        // Runs whether or not either update ran, and it asks meta for the property info again
        // instead of reusing info.
        verifyEventColumns(context, meta);
    }

    /**
     * Returns true on the first sign of change: any define without view_column_name, any column
     * without column_name, or a max history id above the table's recorded property_history_max_id.
     * Example: maxHistory id 42 against a stored 40 gives true, while 40 against 40 gives false. A
     * null table or null maxHistory disables only the history test.
     */
    private boolean hasSchemaChange(TableBean table, PropertyHistoryBean maxHistory,
                                    List<PropertyBean> propertyBeans, List<PropertyColumnBean> propertyColumns) {
        // 是否有新增的字段，view_column_name 或者 column_name 为空
        boolean hasNewField = propertyBeans.stream().filter(this::isViewColumnMissing)
                .count() + propertyColumns.stream().filter(this::isColumnNameMissing).count() > 0;
        if (hasNewField) {
            return true;
        }

        // 是否有新增的 property history
        boolean hasPropertyHistoryChanged = maxHistory != null && table != null
                && maxHistory.getId() > table.getPropertyHistoryMaxId();
        if (hasPropertyHistoryChanged) {
            return true;
        }
        // The "nothing to do" message is logged at debug level only when LoaderDaemon.verboseLogOn
        // is set.
        if (LoaderDaemon.verboseLogOn) {
            log.debug("no schema change, no need to add columns");
        }
        return false;
    }

    /**
     * 转义 MySQL 字符串字面量中的反斜杠和单引号
     *
     * @param value String
     * @return String
     */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled first and single quotes second, so a'b\c becomes a''b\\c; a null
        // input comes back as null, which String.format then prints as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * @param property PropertyBean
     * @return boolean
     */
    private boolean isViewColumnMissing(PropertyBean property) {
        // A null view column name marks a define that has not yet been given a view field;
        // hasSchemaChange and verifyEventColumns both rely on this test.
        return property.getViewColumnName() == null;
    }

    /**
     * @param propertyColumn PropertyColumnBean
     * @return boolean
     */
    private boolean isColumnNameMissing(PropertyColumnBean propertyColumn) {
        // A null column name marks a property column that has no physical column yet.
        return propertyColumn.getColumnName() == null;
    }

    /**
     * 检测列名称， USE <dbName>; DESCRIBE <tableName>
     *
     * @param client LoaderImpalaClient
     * @param dbName db
     * @param tableName table
     * @return Set
     */
    Set<String> getVariableFieldNamesTable(LoaderImpalaClient client, String dbName, String tableName) throws Exception {
        // Sends USE and DESCRIBE together as one list and keeps only the last result, the DESCRIBE
        // rows. These are parsed into a Parquet MessageType, and only the names fieldsPattern
        // accepts as variable fields are returned. A null result or an unparseable one raises
        // BatchLoaderException rather than returning an empty set.
        List<String> cmds = new ArrayList<>();
        cmds.add(String.format("USE %s", dbName));
        cmds.add(String.format("DESCRIBE %s", tableName));
        List result = client.loaderExecuteSqlListGetLastResult(cmds);
        if (result != null) {
            MessageType schema = SchemaDescParser.getParquetSchemaFromImpalaDescResult(tableName, result);
            if (null == schema) {
                throw new BatchLoaderException("can not parse describe result for table=" + tableName);
            } else {
                return schema.getFields().stream()
                        .map(Type::getName)
                        .filter(fieldsPattern::isVariableFieldName).collect(Collectors.toSet());
            }
        } else {
            throw new BatchLoaderException("got null result of describe table=" + tableName);
        }
    }

    /**
     * 新增大小表列的元数据，以及大小表视图、事实表视图
     */
    private void addEventColumns(ColumnAdderContext context,
                                 PropertyHistoryBean maxHistory,
                                 List<PropertyBean> propertyBeans,
                                 List<PropertyColumnBean> propertyColumns) throws Exception {
        // Collectors.toMap throws IllegalStateException if two property defines share an id, so
        // the property ids must be unique.
        Map<Integer, PropertyBean> propertyBeanById = propertyBeans.stream().collect(Collectors.toMap(PropertyBean::getId, p -> p));
        TableBean eventTable = context.getEventTable();
        // Config values such as maxSuffix and trueList come from the running daemon; without
        // LoaderDaemon.instance the method stops before touching any table.
        if (null == LoaderDaemon.instance) {
            throw new Exception("read from zookeeper fail");
        }
        BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();

        // WOS side: Kudu tables of this logical event table whose status is anything but MOVEDOUT,
        // compared case-insensitively; rows with a null format or status are left out.
        List<PhysicalTableBean> kuduPhysicalTables = context.getEventPhysicalTableList().stream()
                .filter(t -> t.getTableFormat() != null && t.getWosStatus() != null &&
                        t.getLogicalTableId() == eventTable.getId()
                        && !StringUtils.equalsIgnoreCase(t.getWosStatus(), "MOVEDOUT")
                        && StringUtils.equalsIgnoreCase(t.getTableFormat(), "KUDU"))
                .collect(Collectors.toList());
        // ROS side: every Parquet table of this logical event table, with no filter on WOS status.
        List<PhysicalTableBean> parquetPhysicalTables = context.getEventPhysicalTableList().stream()
                .filter(t -> t.getTableFormat() != null &&
                        t.getLogicalTableId() == eventTable.getId()
                        && StringUtils.equalsIgnoreCase(t.getTableFormat(), "PARQUET"))
                .collect(Collectors.toList());

        // Deleted columns are looked up with the table type and project id of the first property
        // define, so propertyBeans must hold at least one element; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        List<PropertyDeletedColumnBean> deletedColumns = new PropertyDeletedColumnDao().getPropertyByTableTypeAndProjectID(
                propertyBeans.get(0).getTableType(), propertyBeans.get(0).getProjectId()
        );

        List<PropertyBean> newViewProperties = new ArrayList<>();
        List<PropertyColumnBean> newColumnProperties = new ArrayList<>();
        // Two separate name pools: existingVariableFields holds names used in the view, and
        // existingVariableColumns holds physical column names. Deleted column names go into both
        // so they are never handed out again.
        TreeSet<String> existingVariableFields = new TreeSet<>();
        TreeSet<String> existingVariableColumns = new TreeSet<>();
        // 大表元数据变更
        for (PhysicalTableBean physical: parquetPhysicalTables) {
            Set<String> exists =
                    getVariableFieldNamesTable(SharedImpalaClient.getLoaderHiveClient(), physical.getDb(),
                            physical.getTableName());
            existingVariableColumns.addAll(exists);
        }
        existingVariableColumns.addAll(propertyColumns.stream().filter(c -> c.getColumnName() != null).map(PropertyColumnBean::getColumnName).collect(Collectors.toList()));
        existingVariableColumns.addAll(deletedColumns.stream().filter(p -> p.getColumnName() != null).map(PropertyDeletedColumnBean::getColumnName).collect(Collectors.toList()));
        // 事实表元数据变更
        existingVariableFields.addAll(propertyBeans.stream().filter(p -> p.getViewColumnName() != null).map(PropertyBean::getViewColumnName).collect(Collectors.toList()));
        Set<String> viewCols = getVariableFieldNamesTable(SharedImpalaClient.getLoaderHiveClient(), eventTable.getDb(), eventTable.getTableName());
        existingVariableFields.addAll(viewCols);
        existingVariableFields.addAll(deletedColumns.stream().filter(p -> p.getColumnName() != null).map(PropertyDeletedColumnBean::getColumnName).collect(Collectors.toList()));
        List<PropertyBean> allProperties = new ArrayList<>();
        List<PropertyColumnBean> allPropertyColumns = new ArrayList<>();
        List newColumnPairs = new ArrayList<>();

        // maxSuffix is passed unchanged to every calcNewFieldName call in this method.
        int maxSuffix = batchLoaderConfigInfo.getMaxSuffix();
        // Every define is copied; only copies without a view column get a new name, dimension and
        // measure flags taken from SchemaManager for the data type (non-zero means true), and
        // cardinality reset to 0. The name is added to the pool at once, so the next property
        // asking for the same base name sees it as taken.
        for (PropertyBean property : propertyBeans) {
            PropertyBean propertyClone = kryo.copy(property);
            if (property.getViewColumnName() == null) {
                DataType dataType = DataType.fromInt(propertyClone.getDataType());
                String fieldName = ColumnAddingUtils.calcNewFieldName(maxSuffix, propertyClone.getName(),
                        existingVariableFields, fieldsPattern);
                propertyClone.setViewColumnName(fieldName);
                propertyClone.setDimension(SchemaManager.isDimension(dataType) != 0);
                propertyClone.setCardinality(0);
                propertyClone.setMeasure(SchemaManager.isMeasure(dataType) != 0);
                newViewProperties.add(propertyClone);
                existingVariableFields.add(fieldName);
            }
            allProperties.add(propertyClone);
        }
        for (PropertyColumnBean propertyColumn : propertyColumns) {
            // A property column must point at a define in this same list; one that does not aborts
            // the run with both ids in the message.
            PropertyBean property = propertyBeanById.get(propertyColumn.getPropertyDefineId());
            if (property == null) {
                throw new SensorsAnalyticsException("property column has no define, property_column_id="
                        + propertyColumn.getId() + ", property_define_id=" + propertyColumn.getPropertyDefineId());
            }
            PropertyColumnBean propertyColumnClone = kryo.copy(propertyColumn);
            if (propertyColumn.getColumnName() == null) {
                String fieldName = ColumnAddingUtils.calcNewFieldName(maxSuffix, property.getName(),
                        existingVariableColumns, fieldsPattern);
                if (null == fieldName) {
                    throw new SensorsAnalyticsException("fail to find new column for property_define_id=" +
                            property.getId() + ", property_column_id=" + propertyColumnClone.getId());
                } else {
                    // Each new physical column is recorded as a pair of its chosen name and its
                    // integer data type written as text; the same pairs feed both the Kudu and the
                    // Parquet add-column commands.
                    newColumnPairs.add(new ImmutablePair<>(fieldName, String.valueOf(propertyColumn.getDataType())));
                    propertyColumnClone.setColumnName(fieldName);
                    newColumnProperties.add(propertyColumnClone);
                    existingVariableColumns.add(fieldName);
                }
            }
            allPropertyColumns.add(propertyColumnClone);
        }


        // ViewSqlGen gets the complete copied lists, old and newly named, so the generated ALTER
        // VIEW covers every property; the Kudu tables are split into INGESTING and STAGING lists
        // by exact string equality.
        ViewSqlGen viewSqlGen = new ViewSqlGen(eventTable,
                parquetPhysicalTables,
                kuduPhysicalTables.stream().filter(t -> t.getWosStatus().equals("INGESTING")).collect(Collectors.toList()),
                kuduPhysicalTables.stream().filter(t -> t.getWosStatus().equals("STAGING")).collect(Collectors.toList()),
                allProperties, allPropertyColumns);
        // Each command follows newCmd, desc, op, chk, doneCmd inside newList and doneList.
        // Physical column adds come first, then the view alter, then the MySQL rows. The
        // table_define bump comes last, so the recorded history id that hasSchemaChange compares
        // against only moves after every earlier step in the list.
        CmdBuilder cmdBuilder = new CmdBuilder();
        cmdBuilder.newList();
        String kuduTables = StringListArg.serialize(
                kuduPhysicalTables.stream().map(PhysicalTableBean::getTableName)
                        .collect(Collectors.toList()));
        // WOS：
        cmdBuilder.newCmd();
        cmdBuilder.desc("wos add column");
        // Kudu tables get the same name and type pairs as the Parquet tables below; the table
        // names travel as one serialized StringListArg and the pairs as a StringPairListArg.
        cmdBuilder.op("impala_add_column_self_check", "KUDU", kuduTables, StringPairListArg.serialize(newColumnPairs));
        cmdBuilder.chk("false");
        cmdBuilder.doneCmd();

        // ROS：
        // 事件表ROS字段变更：
        String parquetTables = StringListArg.serialize(parquetPhysicalTables.stream().map(PhysicalTableBean::getTableName)
                .collect(Collectors.toList()));
        cmdBuilder.newCmd();
        cmdBuilder.desc("ros add column");
        cmdBuilder.op("impala_add_column_self_check", "PARQUET", parquetTables, StringPairListArg.serialize(newColumnPairs));
        cmdBuilder.chk("false");
        cmdBuilder.doneCmd();

        // 事实表变更：
        // * 对表肯定幂等
        cmdBuilder.newCmd();
        cmdBuilder.desc("alter view final");
        cmdBuilder.op("impala_sql", viewSqlGen.genAlterSql());
        cmdBuilder.chk("false");
        cmdBuilder.doneCmd();

        // Mysql：
        // 新变更的 column
        for (PropertyColumnBean column : newColumnProperties) {
            // * column 视图：支持幂等
            String sql = String.format("UPDATE property_column SET true_list = %d, column_name='%s' WHERE id=%d",
                    batchLoaderConfigInfo.isTrueList() ? 1 : 0, column.getColumnName(), column.getId());

            cmdBuilder.newCmd();
            cmdBuilder.desc("property column update");
            cmdBuilder.op("mysql_sql", sql);
            cmdBuilder.chk("mysql_sql_has_result", String.format("SELECT id FROM property_column WHERE id=%d AND column_name='%s'",
                    column.getId(), column.getColumnName())
            );
            cmdBuilder.doneCmd();
        }
        for (PropertyBean property : newViewProperties) {
            // * 元数据视图：支持幂等
            String md = String.format("UPDATE property_define SET view_column_name='%s', cardinality=%d, is_dimension=%d, is_measure=%d WHERE id=%d",
                    property.getViewColumnName(), 0, property.isDimension() ? 1 : 0, property.isMeasure() ? 1 : 0, property.getId());
            cmdBuilder.newCmd();
            cmdBuilder.desc("property define update");
            cmdBuilder.op("mysql_sql", md);
            cmdBuilder.chk("mysql_sql_has_result", String.format("SELECT id FROM property_define WHERE name='%s' " +
                            "AND view_column_name='%s' AND project_id=%d AND table_type=%d",
                    escapeSqlLiteral(property.getName()),
                    property.getViewColumnName(),
                    property.getProjectId(),
                    property.getTableType()
            ));
            cmdBuilder.doneCmd();
        }
        cmdBuilder.newCmd();
        cmdBuilder.desc("table define update");
        // * 元数据视图：支持幂等
        String sql = String
                .format("UPDATE table_define SET property_history_max_id = %d WHERE id = %d " +
                                "AND property_history_max_id < %d",
                        maxHistory.getId(), context.getEventTable().getId(), maxHistory.getId());
        cmdBuilder.op("mysql_sql", sql);
        cmdBuilder.chk("mysql_sql_has_result",
                String.format("SELECT id FROM table_define WHERE id = %d AND property_history_max_id >= %d",
                        context.getEventTable().getId(), maxHistory.getId()));
        cmdBuilder.doneCmd();
        cmdBuilder.doneList();
        // The whole list runs under a log entry named with the project id, using a fresh
        // FunctionContext and a new LoaderTxnLogDao.
        TxnRunner.writeLogAndRun(new LoaderTxnLogDao(),
                FunctionContext.newInstance(),
                "add_event_column_projection,projectId=" + context.getProject(),
                cmdBuilder.getList());
    }

    /**
     * @param type DataType
     * @return Type
     */
    public static org.apache.kudu.Type sensorsTypeToKuduType(DataType type) throws SensorsAnalyticsException {
        // STRING and LIST map to Kudu STRING; NUMBER, BOOL, DATE and DATETIME map to INT64; any
        // other DataType raises SensorsAnalyticsException.
        org.apache.kudu.Type kuduType;
        switch (type) {
            case STRING:
            case LIST:
                kuduType = org.apache.kudu.Type.STRING;
                break;
            case NUMBER:
            case BOOL:
            case DATE:
            case DATETIME:
                kuduType = org.apache.kudu.Type.INT64;
                break;
            default:
                throw new SensorsAnalyticsException("can not map type for unknown type.");
        }
        return kuduType;
    }

    /**
     * 更新 profile 的 schema
     */
    protected void updateSchemaForProfile(ColumnAdderContext context,
                                          PropertyHistoryBean maxHistory,
                                          List<PropertyBean> propertyBeans,
                                          List<PropertyColumnBean> propertyColumns) throws Exception {
        // Follows the same steps as addEventColumns, with these differences. Only Kudu tables that
        // are INGESTING are touched, and there is no ROS step. A null generated name is checked
        // for in both loops. Type pairs use DataType.getIndex. The define updates are queued
        // before the column updates.
        TableBean profileTable = context.getProfileTable();
        Map<Integer, PropertyBean> propertyBeanById = propertyBeans.stream().collect(Collectors.toMap(PropertyBean::getId, p -> p));

        List<PropertyDeletedColumnBean> deletedColumns = new PropertyDeletedColumnDao().getPropertyByTableTypeAndProjectID(
                propertyBeans.get(0).getTableType(), propertyBeans.get(0).getProjectId()
        );

        // Status and format are matched case-insensitively, and, unlike the event path, there is
        // no filter on logical table id, so every matching profile physical table in the context
        // is used.
        List<PhysicalTableBean> kuduPhysicalTables = context
                .profileFindPhysical("KUDU", "INGESTING");
        List<PropertyBean> newViewProperties = new ArrayList<>();
        List<PropertyColumnBean> newColumnProperties = new ArrayList<>();
        TreeSet<String> existingVariableFields = new TreeSet<>();
        TreeSet<String> existingVariableColumns = new TreeSet<>();
        // 属性表视图
        Set<String> viewCols = getVariableFieldNamesTable(SharedImpalaClient.getLoaderHiveClient(), profileTable.getDb(), profileTable.getTableName());
        existingVariableFields.addAll(viewCols);
        existingVariableFields.addAll(propertyBeans.stream().filter(p -> p.getViewColumnName() != null).map(PropertyBean::getViewColumnName).collect(Collectors.toList()));
        existingVariableFields.addAll(deletedColumns.stream().filter(p -> p.getColumnName() != null).map(PropertyDeletedColumnBean::getColumnName).collect(Collectors.toList()));
        existingVariableColumns.addAll(propertyColumns.stream().filter(c -> c.getColumnName() != null).map(PropertyColumnBean::getColumnName).collect(Collectors.toList()));
        existingVariableColumns.addAll(deletedColumns.stream().filter(p -> p.getColumnName() != null).map(PropertyDeletedColumnBean::getColumnName).collect(Collectors.toList()));
        if (null == LoaderDaemon.instance) {
            throw new Exception("read from zookeeper fail");
        }
        BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
        List<PropertyBean> allProperties = new ArrayList<>();
        List<PropertyColumnBean> allPropertyColumns = new ArrayList<>();

        int maxSuffix = batchLoaderConfigInfo.getMaxSuffix();

        for (PropertyBean property : propertyBeans) {
            PropertyBean propertyClone = kryo.copy(property);
            if (property.getViewColumnName() == null) {
                DataType dataType = DataType.fromInt(propertyClone.getDataType());
                String fieldName = ColumnAddingUtils.calcNewFieldName(maxSuffix, property.getName(),
                        existingVariableFields, fieldsPattern);
                if (null == fieldName) {
                    throw new SensorsAnalyticsException("fail to find new view column name for property_define_id=" +
                            propertyClone.getId());
                } else {
                    propertyClone.setViewColumnName(fieldName);
                    propertyClone.setDimension(SchemaManager.isDimension(dataType) != 0);
                    propertyClone.setCardinality(0);
                    propertyClone.setMeasure(SchemaManager.isMeasure(dataType) != 0);
                    newViewProperties.add(propertyClone);
                    existingVariableFields.add(fieldName);
                }
            }
            allProperties.add(propertyClone);
        }
        List newColumnPairs = new ArrayList<>();
        for (PropertyColumnBean propertyColumn : propertyColumns) {
            // The column is copied before the define lookup here, but a missing define still
            // aborts the run before anything is queued.
            PropertyColumnBean propertyColumnClone = kryo.copy(propertyColumn);
            PropertyBean property = propertyBeanById.get(propertyColumnClone.getPropertyDefineId());
            if (property == null) {
                throw new SensorsAnalyticsException("property column has no define, property_column_id="
                        + propertyColumn.getId() + ", property_define_id=" + propertyColumn.getPropertyDefineId());
            }
            if (propertyColumn.getColumnName() == null) {
                DataType dataType = DataType.fromInt(propertyColumnClone.getDataType());
                String fieldName = ColumnAddingUtils.calcNewFieldName(maxSuffix, property.getName(),
                        existingVariableColumns, fieldsPattern);
                if (null == fieldName) {
                    throw new SensorsAnalyticsException("fail to find new column for property_define_id=" +
                            property.getId() + ", property_column_id=" + propertyColumnClone.getId());
                } else {
                    // Unlike the event path, the type text is the index of the resolved DataType,
                    // so an unknown integer type fails in DataType.fromInt before a pair is added.
                    newColumnPairs.add(new ImmutablePair<>(fieldName, String.valueOf(dataType.getIndex())));
                    propertyColumnClone.setColumnName(fieldName);
                    newColumnProperties.add(propertyColumnClone);
                    existingVariableColumns.add(propertyColumnClone.getColumnName());
                }
            }
            allPropertyColumns.add(propertyColumnClone);
        }
        // Empty Parquet and STAGING lists are passed, so the regenerated profile view draws only
        // on the INGESTING Kudu tables.
        ViewSqlGen viewSqlGen = new ViewSqlGen(profileTable, new ArrayList<>(),
                kuduPhysicalTables.stream().filter(t -> t.getWosStatus().equals("INGESTING")).collect(Collectors.toList()),
                new ArrayList<>(), allProperties, allPropertyColumns);

        CmdBuilder cmdBuilder = new CmdBuilder();
        cmdBuilder.newList();
        String kuduTables = StringListArg.serialize(
                kuduPhysicalTables.stream().map(PhysicalTableBean::getTableName)
                        .collect(Collectors.toList()));
        // WOS：
        cmdBuilder.newCmd();
        cmdBuilder.desc("wos add column");
        // The add-column command still runs when no new pairs exist; the serialized pair list is
        // then simply empty.
        cmdBuilder.op("impala_add_column_self_check", "KUDU", kuduTables, StringPairListArg.serialize(newColumnPairs));
        cmdBuilder.chk("false");
        cmdBuilder.doneCmd();

        // 属性表变更：
        // * 对表肯定幂等
        cmdBuilder.newCmd();
        cmdBuilder.desc("alter view final");
        cmdBuilder.op("impala_sql", viewSqlGen.genAlterSql());
        cmdBuilder.chk("false");
        cmdBuilder.doneCmd();

        // Mysql：
        for (PropertyBean property : newViewProperties) {
            // * 元数据视图：支持幂等
            String md = String.format("UPDATE property_define SET view_column_name='%s', cardinality=%d, is_dimension=%d, is_measure=%d WHERE id=%d",
                    property.getViewColumnName(), 0, property.isDimension() ? 1 : 0, property.isMeasure() ? 1 : 0, property.getId());
            cmdBuilder.newCmd();
            cmdBuilder.desc("property define update");
            cmdBuilder.op("mysql_sql", md);
            cmdBuilder.chk("mysql_sql_has_result", String.format("SELECT id FROM property_define WHERE name='%s' AND view_column_name='%s' AND project_id=%d AND table_type=%d",
                    escapeSqlLiteral(property.getName()),
                    property.getViewColumnName(),
                    property.getProjectId(),
                    property.getTableType()
            ));
            cmdBuilder.doneCmd();
        }
        for (PropertyColumnBean column : newColumnProperties) {
            // * column 视图：支持幂等
            String md = String.format("UPDATE property_column SET true_list = %d, column_name='%s' WHERE id=%d",
                    batchLoaderConfigInfo.isTrueList() ? 1 : 0, column.getColumnName(), column.getId());

            cmdBuilder.newCmd();
            cmdBuilder.desc("property column update");
            cmdBuilder.op("mysql_sql", md);
            cmdBuilder.chk("mysql_sql_has_result", String.format("SELECT id FROM property_column WHERE id=%d AND column_name='%s'",
                    column.getId(), column.getColumnName())
            );
            cmdBuilder.doneCmd();
        }
        cmdBuilder.newCmd();
        cmdBuilder.desc("table define update");
        // * 元数据视图：支持幂等
        String sql = String
                .format("UPDATE table_define SET property_history_max_id = %d WHERE id = %d " +
                                "AND property_history_max_id < %d",
                        maxHistory.getId(), context.getProfileTable().getId(), maxHistory.getId());
        cmdBuilder.op("mysql_sql", sql);
        cmdBuilder.chk("mysql_sql_has_result",
                String.format("SELECT id FROM table_define WHERE id = %d AND property_history_max_id >= %d",
                        context.getProfileTable().getId(), maxHistory.getId()));
        cmdBuilder.doneCmd();
        cmdBuilder.doneList();
        TxnRunner.writeLogAndRun(new LoaderTxnLogDao(),
                FunctionContext.newInstance(),
                "add_profile_column_projection,projectId=" + context.getProject(),
                cmdBuilder.getList());
    }

    /**
     * Takes the first event physical table whose format is exactly "PARQUET" (case-sensitive,
     * unlike the filters above) and refreshes Impala metadata for it and for the profile table.
     * Property info is reloaded, and each column that has a name but is absent from that table's
     * schema is collected and added with one ALTER TABLE. Only that one Parquet table is checked.
     */
    private void verifyEventColumns(ColumnAdderContext context, TableMeta meta) throws Exception {
        log.info("do second check and fix, to be implemented.");
        Optional<PhysicalTableBean> parquetTableOptional = context.getEventPhysicalTableList().stream()
                .filter(t -> "PARQUET".equals(t.getTableFormat()))
                .findFirst();
        // With no Parquet event table the check is skipped with an error log instead of an
        // exception, so addColumns still returns normally.
        if (!parquetTableOptional.isPresent()) {
            log.error("can not find event PARQUET table in projectId={}", context.getProject());
            return;
        }
        PhysicalTableBean parquetPhysicalTable = parquetTableOptional.get();
        TableBean profileTable = context.getProfileTable();
        // The refreshes come before the schema read so the schema reflects any columns the
        // transactions just added.
        SharedImpalaClient.getLoaderHiveClient().refreshMetadata(parquetPhysicalTable.getDb(), parquetPhysicalTable.getTableName());
        SharedImpalaClient.getLoaderHiveClient().refreshMetadata(profileTable.getDb(), profileTable.getTableName());
        SchemaManager.ProjectPropertyInfo propertyInfo = meta.getSchemaManager().getProjectPropertyInfo(context.getProject());

        // Groups columns by define id. Example: columns a and b for define 7 and c for define 9
        // give {7: [a, b], 9: [c]}; getOrDefault followed by put keeps appending to the same list.
        Map<Integer, List<PropertyColumnBean>> propertyColumns = new HashMap<>();
        for (PropertyColumnBean columnBean : propertyInfo.getEventPropertyColumn()) {
            List<PropertyColumnBean> relatedColumns =
                    propertyColumns.getOrDefault(columnBean.getPropertyDefineId(), new ArrayList<>());
            relatedColumns.add(columnBean);
            propertyColumns.put(columnBean.getPropertyDefineId(), relatedColumns);
        }
        MessageType schema = ParquetTableUtil.getParquetSchemaFromImpalaTable(SharedImpalaClient.getLoaderHiveClient(),
                parquetPhysicalTable.getDb(), parquetPhysicalTable.getTableName());
        assert schema != null;
        List<String> eventFields = new ArrayList<>();
        // Only defines that already have a view column are checked, and within them only columns
        // with a name; a column that is already in the schema is passed over.
        for (PropertyBean propertyBean : propertyInfo.getEventPropertyBean()) {
            if (isViewColumnMissing(propertyBean)) {
                continue;
            }
            List<PropertyColumnBean> beanList = propertyColumns.get(propertyBean.getId());
            for (PropertyColumnBean bean : beanList) {
                if (isColumnNameMissing(bean)) {
                    continue;
                }
                if (schema.containsField(bean.getColumnName())) {
                    continue;
                }
                log.info("missing event field, fieldName={}, propertyId={}", bean.getColumnName(), propertyBean.getId());
                // Each missing column becomes "name ddl", with the DDL type from
                // sensorsTypeToParquetDdl for the column's own data type.
                eventFields.add(String.format("%s %s", bean.getColumnName(),
                        sensorsTypeToParquetDdl(DataType.fromInt(bean.getDataType()))));
            }
        }
        if (!eventFields.isEmpty()) {
            List<String> cmds = new ArrayList<>();
            // The statements run as a list on the loader Hive client. Two missing fields f1 and f2
            // give: alter table t add columns (f1 T1,f2 T2);
            cmds.add("use " + parquetPhysicalTable.getDb() + ";");
            cmds.add(String.format("alter table %s add columns (", parquetPhysicalTable.getTableName()) +
                    Joiner.on(",").join(eventFields) + ");");
            SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlList(cmds);
        }

        log.info("done fixing columns.");
    }
}
