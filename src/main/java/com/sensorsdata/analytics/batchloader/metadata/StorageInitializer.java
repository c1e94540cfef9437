/*
 * Creates a project's Impala storage for event and profile data: a Parquet external table (ROS), a
 * Kudu table (WOS), optional physical-table metadata rows, and a view over them. The public entry
 * points choose storage types and call createInitTable. That method loads the logical table, stops
 * if physical tables are already defined, and builds an InitEventTable or InitProfileTable. Those
 * subclass constructors work out table names, the HDFS location and both CREATE statements up
 * front, and fill the lists the view is generated from. Callers then run createTableByType,
 * optionally addPhysicalTableMeta, and last createViewByType, which reads the lists as they stand
 * at that moment.
 */
package com.sensorsdata.analytics.batchloader.metadata;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.daemon.metadata.SchemaManager;
import com.sensorsdata.analytics.batchloader.daemon.sql.ViewSqlGen;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.PropertyColumnDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageInitializer {

    private static final Logger logger = LoggerFactory.getLogger(StorageInitializer.class);

    /**
     * Supplies property beans for column lookup and persists physical-table rows; every
     * initializer built here shares it.
     */
    private SchemaManager schemaManager;
    private LoaderImpalaClient impalaClient;
    private BatchLoaderConfigInfo batchLoaderConfig;
    private KuduConfigInfo kuduConfig;
    /**
     * Copied from kuduConfig at construction and pasted verbatim into the master addresses
     * property of each Kudu CREATE TABLE statement.
     */
    private String masterAddress;
    /**
     * When true, event init skips the ROS table, and Kudu tables use the fixed single-node
     * partition and replica settings chosen in the event and profile constructors.
     */
    private boolean simplifiedCluster;

    public StorageInitializer(SchemaManager schemaManager, LoaderImpalaClient impalaClient,
        BatchLoaderConfigInfo configInfo, KuduConfigInfo kuduConfigInfo, GlobalConfigInfo globalConfig) {
        this.schemaManager = schemaManager;
        this.impalaClient = impalaClient;
        this.batchLoaderConfig = configInfo;
        this.kuduConfig = kuduConfigInfo;
        this.masterAddress = kuduConfig.getMasterAddress();
        this.simplifiedCluster = globalConfig.getSimplifiedCluster();
    }

    /**
     * Runs the combined path for table types 0 (event) and 1 (profile) without renaming the view.
     * In a normal cluster the event side gets both ROS and WOS tables, while the profile side only
     * gets WOS.
     */
    public void initProjectStorage(int projectId, boolean addPhysicalTableDefine) throws Exception {
        logger.info("start to init event table for project: {}", projectId);
        initTableByType(projectId, 0, false, addPhysicalTableDefine);
        logger.info("start to init profile table for project: {}", projectId);
        initTableByType(projectId, 1, false, addPhysicalTableDefine);
    }

    /**
     * Creates only the Parquet table (storage type 1) and a view for each table type.
     */
    public void initProjectRosStorage(int projectId, boolean addPhysicalTableDefine) throws Exception {
        logger.info("start to init event table for project: {}", projectId);
        initStorageTable(projectId, 0, 1, addPhysicalTableDefine);
        logger.info("start to init profile table for project: {}", projectId);
        initStorageTable(projectId, 1, 1, addPhysicalTableDefine);
    }

    /**
     * Creates only the Kudu table (storage type 0) and a view for each table type.
     */
    public void initProjectWosStorage(int projectId, boolean addPhysicalTableDefine) throws Exception {
        logger.info("start to init event table for project: {}", projectId);
        initStorageTable(projectId, 0, 0, addPhysicalTableDefine);
        logger.info("start to init profile table for project: {}", projectId);
        initStorageTable(projectId, 1, 0, addPhysicalTableDefine);
    }

    private void initStorageTable(int projectId, int tableType, int storageType, boolean addPhysicalTableDefine) throws Exception {
        InitTableBase initTable = createInitTable(projectId, tableType, false);
        initTable.createTableByType(storageType);
        if (addPhysicalTableDefine) {
            initTable.addPhysicalTableMeta(storageType);
        }
        // Only the table created above may appear in the view.
        if (storageType == 0) {
            // For profile tables both lists are still empty at this point, so clearing changes
            // nothing; their overridden createViewByType adds the single table afterwards.
            initTable.rosTableList.clear();
        } else {
            initTable.ingestingTableList.clear();
        }
        // Must follow the clear, because ViewSqlGen reads the lists when this runs.
        initTable.createViewByType(storageType);
    }

    /**
     * updateProfileView only renames the logical table used for the view. The steps run in the
     * order ROS table, WOS table, then view, so the view is created after the tables it
     * references.
     */
    public void initTableByType(int projectId, int tableType, boolean updateProfileView, boolean addPhysicalTableDefine) throws Exception {
        InitTableBase initTable = createInitTable(projectId, tableType, updateProfileView);
        // 集群正常模式下创建 ros 表
        if (!simplifiedCluster && tableType == 0) {
            // For event tables the ROS name is already in rosTableList from the constructor, so
            // the view built below covers both tables.
            initTable.createTableByType(1);
            if (addPhysicalTableDefine) {
                initTable.addPhysicalTableMeta(1);
            }
        }
        // The WOS table is created for every table type and cluster mode.
        initTable.createTableByType(0);
        if (addPhysicalTableDefine) {
            initTable.addPhysicalTableMeta(0);
        }
        // Storage type 0 matters here only for profile tables, whose override puts the WOS table
        // into the view's list.
        initTable.createViewByType(0);
    }

    private InitTableBase createInitTable(int projectId, int tableType, boolean updateProfileView) throws Exception {
        // Only the first table bean for this project and type is used; finding none is an error
        // rather than an empty setup.
        TableBean tableBean = new TableDao().getTableByProjectAndTypeFirst(projectId, tableType);
        if (tableBean == null) {
            logger.error("failed to get table info by project: {}", projectId);
            throw new IOException("failed to get table info");
        }
        // The name comes from the profile_view base, decided against an empty set of taken names.
        // It replaces the name on the loaded bean that the view is built from.
        if (updateProfileView) {
            String tableName = TableInitializer.decideTableName("profile_view", projectId, new HashSet<>());
            tableBean.setTableName(tableName);
        }

        List<PhysicalTableBean> physicalTables = new PhysicalTableDao().getPhysicalTablesOfLogicalTableId(tableBean.getId());
        // Any existing physical table for this logical table aborts initialisation, so tables and
        // metadata are not added on top of an existing definition.
        if (!physicalTables.isEmpty()) {
            logger.error("physical table define is not empty, tableId={}, size={}", tableBean.getId(),
                physicalTables.size());
            throw new IOException("physical table define is not empty");
        }

        List<PropertyBean> propertyBeans = schemaManager.getPropertyBeanByTableType(tableType, projectId);
        // Duplicate property ids collapse in the set, so each property is queried once.
        Set<Integer> propertyIds = propertyBeans.stream().map(PropertyBean::getId).collect(Collectors.toSet());
        List<PropertyColumnBean> columnBeans = new PropertyColumnDao().getByPropertyIdAndColumnNotNull(propertyIds);
        InitTableBase initTable;
        // Type 0 builds event tables; every other value, not just 1, builds profile tables.
        if (tableType == 0) {
            initTable = new InitEventTable(projectId, tableBean, propertyBeans, columnBeans);
        } else {
            initTable = new InitProfileTable(projectId, tableBean, propertyBeans, columnBeans);
        }
        return initTable;
    }

    /**
     * Holds one table type's names, DDL and view input. Its methods read the name, location and
     * SQL fields, which only the subclass constructors set.
     */
    private abstract class InitTableBase {
        int projectId;
        TableBean tableBean;
        List<PropertyBean> propertyBeanList;
        List<PropertyColumnBean> propertyColumnBeanList;
        /**
         * ViewSqlGen combines these three lists into the view. They start empty and are filled by
         * subclass constructors or by a createViewByType override.
         */
        List<PhysicalTableBean> rosTableList;
        List<PhysicalTableBean> ingestingTableList;
        List<PhysicalTableBean> stagingTableList;

        String rosTableName;
        String wosTableName;
        String kuduTableName;

        /**
         * HDFS directory for the Parquet data, recorded as the hdfsPath of the ROS metadata row.
         */
        String rosLocation;
        String rosSql;
        String wosSql;

        InitTableBase(int projectId, TableBean tableBean, List<PropertyBean> propertyBeanList, List<PropertyColumnBean> propertyColumnBeanList) {
            this.projectId = projectId;
            this.tableBean = tableBean;
            this.propertyBeanList = propertyBeanList;
            this.propertyColumnBeanList = propertyColumnBeanList;

            this.rosTableList = new ArrayList<>();
            this.ingestingTableList = new ArrayList<>();
            this.stagingTableList = new ArrayList<>();
        }

        /**
         * Builds the column definitions for the property columns.
         *
         * @param storageType 0: wos , 1: ros
         * @return ddl 字符串
         */
        String getTableColumns(int storageType) throws SensorsAnalyticsException {
            // Kudu entries end with a comma and a line break so they fit just before PRIMARY KEY.
            // Parquet entries begin with a comma so they follow the last fixed column. For columns
            // a and b, Kudu gives "a T1,⏎b T2,⏎" and Parquet gives ",⏎ a P1,⏎ b P2". With no
            // columns both return an empty string and the templates still read correctly.
            StringBuilder columnStr = new StringBuilder();
            for (PropertyColumnBean propertyColumnBean : propertyColumnBeanList) {
                String columnName = propertyColumnBean.getColumnName();
                // Columns without a name are skipped, so no bare type is emitted.
                if (columnName == null) {
                    continue;
                }
                // Any storage type other than 0 uses Parquet types.
                if (storageType == 0) {
                    String kuduType = BatchLoaderSchemaManager
                        .sensorsTypeToKuduDdl(DataType.fromInt(propertyColumnBean.getDataType()));
                    columnStr.append(String.format("%s %s,%n", columnName, kuduType));
                } else {
                    String parquetType = BatchLoaderSchemaManager
                        .sensorsTypeToParquetDdl(DataType.fromInt(propertyColumnBean.getDataType()));
                    columnStr.append(String.format(",%n %s %s", columnName, parquetType));
                }
            }
            return columnStr.toString();
        }

        /**
         * The SQL comes from the lists' contents at call time; in this base version storageType
         * does not change the result.
         */
        void createViewByType(int storageType) throws Exception {
            String createSql = new ViewSqlGen(tableBean, rosTableList, ingestingTableList, stagingTableList, propertyBeanList,
                propertyColumnBeanList).genCreateSql();
            logger.info("create view by sql: {}", createSql);
            impalaClient.loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, createSql);
        }

        void createTableByType(int storageType) throws Exception {
            String sql;
            // 0 picks the Kudu statement; any other value picks the Parquet one.
            if (storageType == 0) {
                sql = wosSql;
            } else {
                sql = rosSql;
            }
            logger.info("create table by sql: {}", sql);
            impalaClient.loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, sql);
        }

        void addPhysicalTableMeta(int storageType) throws SQLException {
            PhysicalTableBean physicalTableBean = new PhysicalTableBean();
            physicalTableBean.setLogicalTableId(tableBean.getId());
            physicalTableBean.setDb(tableBean.getDb());
            // A WOS row is marked INGESTING, with an empty HDFS path and the normalized Kudu name.
            // A ROS row gets the Parquet location, the literal status NULL and an empty Kudu name.
            if (storageType == 0) {
                physicalTableBean.setTableName(wosTableName);
                physicalTableBean.setTableFormat("KUDU");
                physicalTableBean.setHdfsPath("");
                physicalTableBean.setWosStatus("INGESTING");
                physicalTableBean.setKuduTableName(kuduTableName);
            } else {
                physicalTableBean.setTableName(rosTableName);
                physicalTableBean.setTableFormat("PARQUET");
                physicalTableBean.setHdfsPath(rosLocation);
                physicalTableBean.setWosStatus("NULL");
                physicalTableBean.setKuduTableName("");
            }

            logger.info("start to add physical table meta for: {}", physicalTableBean.getTableName());
            schemaManager.writePhysicalTableDefineCluster(physicalTableBean);
        }

    }

    /**
     * Event storage: the Parquet table is partitioned by day and event_bucket, and the Kudu
     * table's key and replicas depend on the cluster mode.
     */
    private class InitEventTable extends InitTableBase {

        InitEventTable(int projectId, TableBean tableBean, List<PropertyBean> propertyBeanList, List<PropertyColumnBean> propertyColumnBeanList)
            throws Exception {
            super(projectId, tableBean, propertyBeanList, propertyColumnBeanList);
            String rosTemplate;
            String kuduTemplate;
            // PARQUET表：外表，管理在impala
            String rosTableNameBase = "event_ros";
            String kuduTableNameBase = "event_wos";
            rosTemplate = "CREATE EXTERNAL TABLE %s (\n"
                + "    event_id INT,\n"
                + "    month_id INT,\n"
                + "    week_id INT,\n"
                + "    user_id BIGINT,\n"
                + "    _offset BIGINT,\n"
                + "    distinct_id STRING,\n"
                + "    `time` TIMESTAMP%s) PARTITIONED BY (`day` INT, `event_bucket` INT) STORED AS PARQUET\n"
                + "LOCATION '%s' TBLPROPERTIES ('notNullableColumns'='user_id')";
            // For projectId 7 this is SA_HDFS_ROOT/data/7/event; it is used in the LOCATION clause
            // and in the ROS metadata row.
            rosLocation = String.format("%s/data/%d/event", EnvConfig.SA_HDFS_ROOT, projectId);

            if (simplifiedCluster) {
                // Hash partitions are at least 9: a configured 4 becomes 9, a configured 16 stays
                // 16. Replicas are fixed at 1, and the primary key includes event_id right after
                // day.
                Integer bucketNumber = Math.max(9, batchLoaderConfig.getKuduTableBucketNumber());
                kuduTemplate = "CREATE TABLE %s (\n"
                    + "day INT ENCODING BIT_SHUFFLE,\n"
                    + "event_id INT ENCODING BIT_SHUFFLE,\n"
                    + "sampling_group INT ENCODING BIT_SHUFFLE,\n"
                    + "user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                    + "`time` TIMESTAMP ENCODING BIT_SHUFFLE,\n"
                    + "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                    + "month_id INT ENCODING BIT_SHUFFLE,\n"
                    + "week_id INT ENCODING BIT_SHUFFLE,\n"
                    + "distinct_id STRING ENCODING DICT_ENCODING,\n"
                    + "event_bucket INT ENCODING BIT_SHUFFLE,\n"
                    + "%sPRIMARY KEY (day, event_id, sampling_group, user_id, `time`, _offset))\n"
                    + "PARTITION BY HASH (user_id) PARTITIONS " + bucketNumber + "\n"
                    + "STORED AS KUDU\n"
                    + "TBLPROPERTIES('kudu.table_name'='%s', 'kudu.num_tablet_replicas'='1', "
                    + "'kudu.master_addresses'='" + masterAddress + "')";
            } else {
                // Normal mode has a minimum of 2 partitions and takes the replica count from
                // config. event_id is left out of the primary key and comes after _offset.
                Integer bucketNumber = Math.max(2, batchLoaderConfig.getKuduTableBucketNumber());
                Integer replicaNum = batchLoaderConfig.getKuduEventTableReplicaNum();
                kuduTemplate = "CREATE TABLE %s (\n"
                    + "day INT ENCODING BIT_SHUFFLE,\n"
                    + "sampling_group INT ENCODING BIT_SHUFFLE,\n"
                    + "user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                    + "`time` TIMESTAMP ENCODING BIT_SHUFFLE,\n"
                    + "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                    + "event_id INT ENCODING BIT_SHUFFLE,\n"
                    + "month_id INT ENCODING BIT_SHUFFLE,\n"
                    + "week_id INT ENCODING BIT_SHUFFLE,\n"
                    + "distinct_id STRING ENCODING DICT_ENCODING,\n"
                    + "event_bucket INT ENCODING BIT_SHUFFLE,\n"
                    + "%sPRIMARY KEY (day, sampling_group, user_id, `time`, _offset))\n"
                    + "PARTITION BY HASH (user_id) PARTITIONS " + bucketNumber + "\n"
                    + "STORED AS KUDU\n"
                    + "TBLPROPERTIES('kudu.table_name'='%s', 'kudu.num_tablet_replicas'='" + replicaNum + "', "
                    + "'kudu.master_addresses'='" + masterAddress + "')";
            }

            // Event table names are decided against the tables currently in the Impala database,
            // whereas the profile constructor passes an empty set.
            Set<String> tableNames = SqlSnippet.getAllTableNames(impalaClient, EnvConfig.IMPALA_DB_NAME);
            rosTableName = TableInitializer.decideTableName(rosTableNameBase, projectId, tableNames);
            wosTableName = TableInitializer.decideTableName(kuduTableNameBase, projectId, tableNames);
            // The Kudu-side name joins the namespace, "::", the Impala database, "." and the WOS
            // name. It is written into the DDL's kudu.table_name and stored in the WOS metadata
            // row.
            kuduTableName = TableInitializer.normalizeKuduTableName(kuduConfig.getTableNamespace(), "::",
                EnvConfig.IMPALA_DB_NAME, ".", wosTableName);

            String rosColumns = getTableColumns(1);
            String wosColumns = getTableColumns(0);
            // Only three values are format arguments: table name, columns, and location or Kudu
            // name. Bucket count, replicas and master address were concatenated into the templates
            // earlier.
            rosSql = String.format(rosTemplate, rosTableName, rosColumns, rosLocation);
            wosSql = String.format(kuduTemplate, wosTableName, wosColumns, kuduTableName);

            // In simplified mode no ROS table is created, so it stays out of the view's lists.
            if (!simplifiedCluster) {
                PhysicalTableBean rosTableBean = new PhysicalTableBean();
                rosTableBean.setTableName(rosTableName);
                rosTableList.add(rosTableBean);
            }

            PhysicalTableBean wosTableBean = new PhysicalTableBean();
            wosTableBean.setTableName(wosTableName);
            // The WOS table is always part of the event view.
            ingestingTableList.add(wosTableBean);
        }
    }

    /**
     * Profile storage keyed by id alone. Unlike events, its constructor leaves the view lists
     * empty.
     */
    private class InitProfileTable extends InitTableBase {

        InitProfileTable(int projectId, TableBean tableBean, List<PropertyBean> propertyBeanList, List<PropertyColumnBean> propertyColumnBeanList)
            throws Exception {
            super(projectId, tableBean, propertyBeanList, propertyColumnBeanList);
            String rosTemplate;
            String kuduTemplate;
            int replicaNum;
            Integer bucketNumber;

            // Simplified mode fixes 6 partitions and 1 replica. Otherwise partitions come from
            // config and there are 3 replicas.
            if (simplifiedCluster) {
                bucketNumber = 6;
                replicaNum = 1;
            } else {
                bucketNumber = batchLoaderConfig.getProfileTabletPartitionNumber().intValue();
                replicaNum = 3;
            }
            // PARQUET表：外表，管理在impala
            String rosTableNameBase = "profile_ros";
            String kuduTableNameBase = "profile_wos";
            rosTemplate = "CREATE EXTERNAL TABLE %s (\n"
                + "id BIGINT, \n"
                + "first_id STRING, \n"
                + "second_id STRING%s)\n"
                + "STORED AS PARQUET LOCATION '%s/initial'";
            // The DDL LOCATION appends /initial, while addPhysicalTableMeta records this value
            // without it. For project 7, the table reads from SA_HDFS_ROOT/data/7/profile/initial,
            // but the row stores SA_HDFS_ROOT/data/7/profile.
            rosLocation = String.format("%s/data/%d/profile", EnvConfig.SA_HDFS_ROOT, projectId);

            kuduTemplate = "CREATE TABLE %s \n"
                + "(\n"
                + "id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                + "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                + "first_id STRING ENCODING DICT_ENCODING,\n"
                + "second_id STRING ENCODING DICT_ENCODING,\n"
                + "%sPRIMARY KEY (id)\n"
                + ")\n"
                + "PARTITION BY HASH (id) PARTITIONS " + bucketNumber + "\n"
                + "STORED AS KUDU \n"
                + "TBLPROPERTIES( 'kudu.table_name'='%s', 'kudu.num_tablet_replicas'='" + replicaNum + "', "
                + "'kudu.master_addresses'='" + masterAddress + "')";
            // Names are decided with an empty set of taken names, not the live Impala list used
            // for events.
            rosTableName = TableInitializer.decideTableName(rosTableNameBase, projectId, new HashSet<>());
            wosTableName = TableInitializer.decideTableName(kuduTableNameBase, projectId, new HashSet<>());
            kuduTableName = TableInitializer.normalizeKuduTableName(kuduConfig.getTableNamespace(), "::",
                EnvConfig.IMPALA_DB_NAME, ".", wosTableName);

            String rosColumns = getTableColumns(1);
            String wosColumns = getTableColumns(0);
            rosSql = String.format(rosTemplate, rosTableName, rosColumns, rosLocation);
            wosSql = String.format(kuduTemplate, wosTableName, wosColumns, kuduTableName);
        }

        /**
         * Adds the table for the requested storage type to ingestingTableList, even when it is the
         * Parquet one, then generates the view. Each call appends again, so the list grows if this
         * runs twice on one instance.
         */
        @Override
        void createViewByType(int storageType) throws Exception {
            PhysicalTableBean physicalTableBean = new PhysicalTableBean();
            if (storageType == 0) {
                physicalTableBean.setTableName(wosTableName);
            } else {
                physicalTableBean.setTableName(rosTableName);
            }
            ingestingTableList.add(physicalTableBean);
            super.createViewByType(storageType);
        }
    }

}
