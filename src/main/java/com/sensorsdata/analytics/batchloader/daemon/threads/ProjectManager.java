/*
 * Runs a loop on its own thread that, about every thirty seconds, reads project and table
 * metadata, creates any missing event and profile storage for each project, adds three internal
 * properties, and then builds and submits a schedule plan for each project the plan runner has not
 * yet accepted. Storage creation is built with CmdBuilder as a list of commands, each pairing an
 * Impala or MySQL statement with a check for the object it should leave behind, and the list is
 * run by TxnRunner with a log entry. An exception in a pass starts the daemon's shutdown, and the
 * loop ends once shutdown has begun.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.plan.ProjectPlanCreator;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PropertyDao;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;
import com.sensorsdata.analytics.common.utils.Timer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * Holds no per-instance state; config, clients and metadata come from LoaderDaemon.instance, the
 * shared Impala client and a TableMeta read fresh on each pass.
 */
public class ProjectManager implements Runnable
{
    private static final Logger             logger   = LoggerFactory.getLogger(ProjectManager.class);
    // 每轮至少30s
    private static final int MAIN_LOOP_ONE_PASS_MIN_MS = 30 * 1000;

    /**
     * Each pass takes at least MAIN_LOOP_ONE_PASS_MIN_MS: a pass of 12000 ms then sleeps 18000 ms,
     * while a pass of 40000 ms does not sleep. Shutdown is checked only between passes, so a pass
     * in progress, including its sleep, finishes first.
     */
    @Override
    public void run()
    {
        // The same config object serves every pass, so each pass asks it again for the
        // simplified-cluster flag.
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();
        // One plan creator is reused for all passes and all projects.
        ProjectPlanCreator scheduler = new ProjectPlanCreator();
        while (!Terminator.isShutdownBegan()) {
            // Start time for the minimum-pass-length calculation in the finally block.
            long begin = System.currentTimeMillis();
            try {
                // 核实项目要求的必要属性、表是否都存在
                TableMeta tableMeta = TableMeta.create();
                // Storage is created before any planning, so a project is planned only after its
                // event and profile tables and internal properties exist; an exception here skips
                // planning for the whole pass.
                Set<Integer> acceptedProjects = checkAndInitProjectStorage(SharedImpalaClient.getLoaderHiveClient(), tableMeta);

                // 生成项目的任务计划，并提交给PlanRunner执行
                SchedulePlanRunner planRunner = SchedulePlanRunner.getInstance();
                // acceptedProjects is a TreeSet, so projects are planned in ascending id order.
                for (Integer projectId : acceptedProjects) {
                    // Projects the plan runner already holds are skipped, so a project is
                    // submitted once while it stays accepted there; projects that appear in later
                    // passes are picked up then.
                    if (planRunner.isProjectAccepted(projectId)) {
                        continue;
                    }

                    SchedulePlanFinal schedulePlan;
                    // The simplified-cluster flag picks the plan without ROS, which matches
                    // initEventTables creating only the Kudu WOS table and no Parquet ROS table in
                    // that mode.
                    if (globalConfigInfo.getSimplifiedCluster()) {
                        schedulePlan = scheduler.createPlanWithoutRos(projectId, LoaderDaemon.instance.getBatchLoaderConfigInfo());
                    }
                    else {
                        schedulePlan = scheduler.createPlanWithRos(projectId, LoaderDaemon.instance.getBatchLoaderConfigInfo());
                    }

                    // Submission happens per project, so projects earlier in the loop are already
                    // submitted if a later plan creation throws.
                    planRunner.submitSchedulePlan(projectId, schedulePlan);
                    logger.info("submit project to plan runner, projectId={}", projectId);
                }
            }
            catch (Exception e) {
                // Any failure, storage initialization included, is fatal for the daemon.
                logger.error("ProjectManager failure.", e);
                // After shutdown begins the finally block still sleeps, and the while condition
                // then ends the loop.
                Terminator.beginShutdownPhase("project manager failure", e);
            }
            finally {
                long cost = (System.currentTimeMillis() - begin);
                // Clamped at zero so a pass longer than the minimum gives no negative sleep.
                long sleep = Math.max(MAIN_LOOP_ONE_PASS_MIN_MS - cost, 0);
                if (sleep > 0) {
                    Timer.sleepMillisecond(sleep);
                }
            }
        }
    }

    /**
     * Indexes logical tables by project id and table type, failing on a duplicate (project, type)
     * pair, then for each project creates profile (type 1) and event (type 0) storage when missing
     * and adds internal properties. Every project from the metadata is added to the returned set
     * unless something throws first. allTableNames is read once from Impala; initEventTables adds
     * its new names to it so later projects in the same call see them.
     */
    public Set<Integer> checkAndInitProjectStorage(LoaderImpalaClient impalaClient, TableMeta tableMeta) throws Exception
    {
        // Snapshot of existing table names in the Impala database, used when choosing names for
        // new tables.
        Set<String>                 allTableNames   = impalaClient.loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME);
        // Holds only projects whose storage was created in this call, for the summary log.
        Set<Integer>                modifyProjects  = new TreeSet<>();
        ProjectMapContainer         tables          = new ProjectMapContainer();

        for (TableBean tb : tableMeta.getLogical()) {
            // The container's entry for a project id is treated as that project's type-to-table
            // map; null means no table recorded yet for the project.
            Map<Integer, TableBean> typeMap = (Map<Integer, TableBean>) tables.get(tb.getProjectId());
            // The new empty map is not stored; it only makes the lookup below find nothing, and
            // the container's put records the bean.
            if (typeMap == null) {
                typeMap = new HashMap<>();
            }
            TableBean curr = typeMap.get(tb.getType());
            // Two logical tables of one type in one project are ambiguous, so the whole pass fails
            // with both beans in the message.
            if (null != curr) {
                throw new SensorsAnalyticsException(String.format("has duplicate table define, bean1=%s, bean2=%s", curr.toString(), tb.toString()));
            }

            // Keyed by project id, then table type, the same two keys looked up per project below.
            tables.put(tb.getProjectId(), tb.getType(), tb);
        }

        Set<Integer> acceptedProjects       = new TreeSet<>();
        for (ProjectBean project : tableMeta.getProjects()) {
            // intValue() turns the boxed id into the same int key used by put above.
            Map<Integer, TableBean> tablesOfProject = (Map<Integer, TableBean>) tables.get(project.getId().intValue());
            // A project with no logical tables gets an empty map, so both checks below fire and
            // both storage kinds are created.
            if (tablesOfProject == null) {
                logger.info("fresh new project={} storage info not inited.", project);
                tablesOfProject = new HashMap<>();
            }

            // 1: profile
            if (tablesOfProject.get(1) == null) {
                // Profile storage is created first, in its own transaction run, before the event
                // check.
                initProfileTables(allTableNames, project);
                // A TreeSet ignores the second add when both kinds are created, so each project
                // appears once in the log.
                modifyProjects.add(project.getId());
            }

            // 0: event
            if (tablesOfProject.get(0) == null) {
                // Event storage runs as a separate transaction, so a failure here leaves the
                // profile storage just created in place.
                initEventTables(allTableNames, project);
                modifyProjects.add(project.getId());
            }

            // 添加内部使用属性
            addInternalProperties(project.getId());

            // 存储基础设施初始化完成
            acceptedProjects.add(project.getId());
        }

        // Logs only when storage was created; Collectors.toSet keeps no order, so the joined ids
        // may not be sorted.
        if (!modifyProjects.isEmpty()) {
            logger.info("storage initialization finish, affectedProjects.size={}, affectedProjects=[{}]",
                    modifyProjects.size(),
                    Joiner.on(",").join(modifyProjects.stream().map(String::valueOf).collect(Collectors.toSet())));
        }

        return acceptedProjects;
    }

    /**
     * Ensures three internal properties exist for the project: event property $kafka_offset
     * (number) and profile properties $device_id_list (list) and $is_deleted (bool). Each is
     * looked up by name and added only when absent, so repeated passes leave existing definitions
     * untouched. All three share the same flags and differ only in table type, name, display name
     * and data type.
     */
    private void addInternalProperties(int pid) throws SQLException
    {
        PropertyDao propertyDao = new PropertyDao();

        // 添加$kafka_offset
        PropertyBean eventKafkaOffsetProp = propertyDao.getEventPropertyByNameAndProjectId("$kafka_offset", pid);
        if (null == eventKafkaOffsetProp) {
            logger.info("add $kafka_offset property now, projectId={}.", pid);
            PropertyBean kafkaOffset = new PropertyBean();
            // Table type 0 is the event side, the same numbering table_define uses.
            kafkaOffset.setTableType(0);
            kafkaOffset.setName("$kafka_offset");
            kafkaOffset.setCname("$kafka_offset");
            kafkaOffset.setDataType(DataType.NUMBER.getIndex());
            kafkaOffset.setCardinality(0);
            kafkaOffset.setDimension(true);
            kafkaOffset.setHasDict(false);
            kafkaOffset.setInUse(false);
            kafkaOffset.setIsLoad(true);
            kafkaOffset.setMeasure(true);
            kafkaOffset.setIsSegmenter(false);
            kafkaOffset.setProjectId(pid);
            kafkaOffset.setTruncated(false);
            kafkaOffset.setTypeFlexible(true);
            kafkaOffset.setUnit("");
            kafkaOffset.setViewColumnName(null);

            // The last two arguments are a note meaning internal-use property and the BATCH_LOADER
            // source label.
            propertyDao.addPropertyDefine(kafkaOffset, pid, "添加内部使用属性", "BATCH_LOADER");
        }

        // 添加$device_id_list
        PropertyBean profileDeviceIds = propertyDao.getProfilePropertyByNameAndProjectId("$device_id_list", pid);
        if (null == profileDeviceIds) {
            logger.info("add $device_id_list property now, projectId={}.", pid);
            PropertyBean deviceIds = new PropertyBean();
            // Table type 1 is the profile side, matching the profile lookup above.
            deviceIds.setTableType(1);
            deviceIds.setName("$device_id_list");
            deviceIds.setCname("关联设备 ID");
            deviceIds.setDataType(DataType.LIST.getIndex());
            deviceIds.setCardinality(0);
            deviceIds.setDimension(true);
            deviceIds.setHasDict(false);
            deviceIds.setInUse(false);
            deviceIds.setIsLoad(true);
            deviceIds.setMeasure(true);
            deviceIds.setIsSegmenter(false);
            deviceIds.setProjectId(pid);
            deviceIds.setTruncated(false);
            deviceIds.setTypeFlexible(true);
            deviceIds.setUnit("");
            deviceIds.setViewColumnName(null);

            // Written with the same note and source label as $kafka_offset.
            propertyDao.addPropertyDefine(deviceIds, pid, "添加内部使用属性", "BATCH_LOADER");
        }

        // 添加$is_deleted
        PropertyBean isDeleted = propertyDao.getProfilePropertyByNameAndProjectId("$is_deleted", pid);
        if (null == isDeleted) {
            logger.info("add $is_deleted property now, projectId={}.", pid);
            PropertyBean isDelBean = new PropertyBean();
            isDelBean.setTableType(1);
            isDelBean.setName("$is_deleted");
            isDelBean.setCname("是否删除");
            // Boolean type, unlike the number and list types of the other two properties.
            isDelBean.setDataType(DataType.BOOL.getIndex());
            isDelBean.setCardinality(0);
            isDelBean.setDimension(true);
            isDelBean.setHasDict(false);
            isDelBean.setInUse(false);
            isDelBean.setIsLoad(true);
            isDelBean.setMeasure(true);
            isDelBean.setIsSegmenter(false);
            isDelBean.setProjectId(pid);
            isDelBean.setTruncated(false);
            isDelBean.setTypeFlexible(true);
            isDelBean.setUnit("");
            isDelBean.setViewColumnName(null);

            propertyDao.addPropertyDefine(isDelBean, pid, "添加内部使用属性", "BATCH_LOADER");
        }
    }

    /**
     * Creates a project's event storage: picks names for the ROS Parquet table, WOS Kudu table and
     * view, builds their DDL, and queues commands that create them and write table_define and
     * physical_table_define rows. On a simplified cluster there is no ROS table or HDFS directory
     * and the view reads only the Kudu table; otherwise the view unions Kudu and Parquet. The
     * commands run as one logged TxnRunner list, then the new names go into allTableNames.
     */
    private void initEventTables(Set<String> allTableNames, ProjectBean project) throws Exception
    {
        BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();

        String eventViewPrefix  = "event_view";
        String eventWOSPrefix   = "event_wos";
        String eventROSPrefix   = "event_ros";
        String createROSTableSQLFormat;
        String createWOSTableSQLFormat;
        String createViewSQLFormat;
        // Project 3 gives the SA_HDFS_ROOT value followed by /data/3/event; the path is stored in
        // table_define in both cluster modes.
        String hdfsPathFormat   = EnvConfig.SA_HDFS_ROOT + "/data/%d/event";
        String kuduTableName;
        String schemaInfoViewName;
        String schemaRosTableName;
        String schemaWosTableName;

        // ros->parquet,wos->kudu
        createROSTableSQLFormat = "CREATE EXTERNAL TABLE %s (\n" +
            "    event_id int,\n" +
            "    month_id int,\n" +
            "    week_id int,\n" +
            "    user_id bigint,\n" +
            "    distinct_id string,\n" +
            "    `time` timestamp, `_offset` bigint\n" +
            ") PARTITIONED BY\n" +
            "( `day` int,\n" +
            "  `event_bucket` int\n" +
            ") STORED AS PARQUET\n" +
            "LOCATION '%s' TBLPROPERTIES ('notNullableColumns'='user_id')";
        // Simplified clusters use one replica and put event_id in the primary key after day.
        if (globalConfigInfo.getSimplifiedCluster()) {
            Integer kuduTableBucketNumber = batchLoaderConfigInfo.getKuduTableBucketNumber();
            // At least 9 hash partitions here: a configured 4 becomes 9, a configured 12 stays 12.
            kuduTableBucketNumber = Math.max(9, kuduTableBucketNumber);
            createWOSTableSQLFormat = "CREATE TABLE %s (\n" +
                    "day INT ENCODING BIT_SHUFFLE,\n" +
                    "event_id INT ENCODING BIT_SHUFFLE,\n" +
                    "sampling_group INT ENCODING BIT_SHUFFLE,\n" +
                    "user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                    "`time` TIMESTAMP ENCODING BIT_SHUFFLE,\n" +
                    "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                    "month_id INT ENCODING BIT_SHUFFLE,\n" +
                    "week_id INT ENCODING BIT_SHUFFLE,\n" +
                    "distinct_id STRING ENCODING DICT_ENCODING,\n" +
                    "event_bucket INT ENCODING BIT_SHUFFLE,\n" +
                    "PRIMARY KEY (day, event_id, sampling_group, user_id, `time`, _offset))\n" +
                    "PARTITION BY HASH (user_id) PARTITIONS " + kuduTableBucketNumber + "\n" +
                    "STORED AS KUDU\n" +
                    "TBLPROPERTIES('kudu.table_name'='%s', " +
                    "'kudu.num_tablet_replicas'='1', " +
                    "'kudu.master_addresses'='"+ LoaderDaemon.instance.getKuduConfigInfo().getMasterAddress()+"')";
            // Has two placeholders, so the ROS name passed as third argument to String.format
            // below is ignored in this mode.
            createViewSQLFormat =
                "CREATE VIEW %s AS " +
                "SELECT event_id, month_id, week_id, user_id, distinct_id, time, day, event_bucket " +
                "FROM %s kudu_t";
        }
        else {
            Integer kuduTableBucketNumber = batchLoaderConfigInfo.getKuduTableBucketNumber();
            // Full clusters allow as few as 2 partitions, take replicas from the event-table
            // setting, and leave event_id out of the primary key.
            kuduTableBucketNumber = Math.max(2, kuduTableBucketNumber);
            Integer kuduTableReplicaNum = batchLoaderConfigInfo.getKuduEventTableReplicaNum();
            createWOSTableSQLFormat = "CREATE TABLE %s (\n" +
                    "day INT ENCODING BIT_SHUFFLE,\n" +
                    "sampling_group INT ENCODING BIT_SHUFFLE,\n" +
                    "user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                    "`time` TIMESTAMP ENCODING BIT_SHUFFLE,\n" +
                    "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                    "event_id INT ENCODING BIT_SHUFFLE,\n" +
                    "month_id INT ENCODING BIT_SHUFFLE,\n" +
                    "week_id INT ENCODING BIT_SHUFFLE,\n" +
                    "distinct_id STRING ENCODING DICT_ENCODING,\n" +
                    "event_bucket INT ENCODING BIT_SHUFFLE,\n" +
                    "PRIMARY KEY (day, sampling_group, user_id, `time`, _offset))\n" +
                    "PARTITION BY HASH (user_id) PARTITIONS " + kuduTableBucketNumber + "\n" +
                    "STORED AS KUDU\n" +
                    "TBLPROPERTIES('kudu.table_name'='%s', " +
                    "'kudu.num_tablet_replicas'='" + kuduTableReplicaNum + "', " +
                    "'kudu.master_addresses'='"+ LoaderDaemon.instance.getKuduConfigInfo().getMasterAddress()+"')";
            // Placeholders are view, WOS table and ROS table, the order of the format call below;
            // UNION ALL puts rows from both stores under one view.
            createViewSQLFormat =
                "CREATE VIEW %s AS " +
                "SELECT event_id, month_id, week_id, user_id, distinct_id, time, day, event_bucket " +
                "FROM %s kudu_t UNION ALL " +
                "SELECT event_id, month_id, week_id, user_id, distinct_id, time, day, event_bucket " +
                "FROM %s parquet_t";
        }

        // Each name comes from a prefix, the project id and the known table names.
        schemaInfoViewName = TableInitializer.decideTableName(eventViewPrefix, project.getId(), allTableNames);
        schemaRosTableName = TableInitializer.decideTableName(eventROSPrefix, project.getId(), allTableNames);
        schemaWosTableName = TableInitializer.decideTableName(eventWOSPrefix, project.getId(), allTableNames);
        // The Kudu-side name joins the configured namespace, the Impala database and the WOS table
        // name with '::' and '.' as separators.
        kuduTableName = TableInitializer.normalizeKuduTableName(
                LoaderDaemon.instance.getKuduConfigInfo().getTableNamespace(), "::",
                EnvConfig.IMPALA_DB_NAME, ".",
                schemaWosTableName);

        String hdfsPath = String.format(hdfsPathFormat, project.getId());
        String createROSTableSQL = String.format(createROSTableSQLFormat, schemaRosTableName, hdfsPath);
        String createWOSTableSQL = String.format(createWOSTableSQLFormat, schemaWosTableName, kuduTableName);
        // Arguments follow the full-cluster view's order: view name, WOS table, ROS table.
        String createViewSQL = String.format(createViewSQLFormat, schemaInfoViewName, schemaWosTableName, schemaRosTableName);

        if (!globalConfigInfo.getSimplifiedCluster()) {
            // 创建parquet目录
            HDFSClient hdfsClient = new HDFSClient();
            // The directory is created and opened to all users only when the existence check finds
            // it missing.
            if (!hdfsClient.exists(hdfsPath, 3)) {
                hdfsClient.mkdirIfNotExist(hdfsPath, 3);
                hdfsClient.chmod777(hdfsPath);
            }
        }

        // 创建表
        CmdBuilder cmdBuilder = new CmdBuilder();
        // Order matters: the view selects from the tables, and the physical-table inserts find the
        // logical row in table_define by view name.
        cmdBuilder.newList();

        if (!globalConfigInfo.getSimplifiedCluster()) {
            // 创建ROS表
            cmdBuilder.newCmd();
            cmdBuilder.desc("ros table create sql");
            cmdBuilder.op("impala_sql", createROSTableSQL);
            // The check names the table this command must leave, so the runner can tell whether
            // the step took effect.
            cmdBuilder.chk("impala_table_exist", schemaRosTableName);
            cmdBuilder.doneCmd();
        }

        // 创建WOS表
        cmdBuilder.newCmd();
        cmdBuilder.desc("wos table create sql");
        cmdBuilder.op("impala_sql", createWOSTableSQL);
        cmdBuilder.chk("impala_table_exist", schemaWosTableName);
        cmdBuilder.doneCmd();

        // 创建视图
        cmdBuilder.newCmd();
        cmdBuilder.desc("view create sql");
        cmdBuilder.op("impala_sql", createViewSQL);
        cmdBuilder.chk("impala_table_exist", schemaInfoViewName);
        cmdBuilder.doneCmd();

        // Type 0 marks the event logical table; the view name is its table_name, which the later
        // inserts use to find its id.
        String createTableDefineSQL = String.format("INSERT INTO table_define " +
                "(`db`, `type`, `hdfs_path`, `table_name`, `comment`, `project_id`) VALUES " +
                "('%s', %d, '%s', '%s', '%s', %d)",
                EnvConfig.IMPALA_DB_NAME, 0, hdfsPath, schemaInfoViewName,
                "event view", project.getId());

        // #store logical table define
        cmdBuilder.newCmd();
        cmdBuilder.desc("table define meta write");
        cmdBuilder.op("mysql_sql", createTableDefineSQL);
        cmdBuilder.chk("mysql_sql_has_result",
                String.format("SELECT id FROM table_define WHERE table_name='%s'", schemaInfoViewName));
        cmdBuilder.doneCmd();

        // The ROS physical row has no WOS status and is written only where the ROS table exists.
        if (!globalConfigInfo.getSimplifiedCluster()) {
            // #store ros physical table define
            String createROSPhysicalTableDefineSQL = String.format(
                    "INSERT INTO physical_table_define (db, table_name, table_format, hdfs_path, " +
                            "logical_table_id, wos_status, ingest_refcnt) " +
                            "SELECT '%s' AS db, '%s' AS table_name, '%s' AS table_format, '%s' AS hdfs_path, " +
                            "table_define.id AS logical_table_id, NULL AS wos_status, 0 AS ingest_refcnt " +
                            "FROM table_define WHERE table_name='%s' LIMIT 1",
                    EnvConfig.IMPALA_DB_NAME, schemaRosTableName, "PARQUET", hdfsPath,
                    schemaInfoViewName);

            cmdBuilder.newCmd();
            cmdBuilder.desc("ros physical table define meta write");
            cmdBuilder.op("mysql_sql", createROSPhysicalTableDefineSQL);
            cmdBuilder.chk("mysql_sql_has_result",
                    String.format("SELECT id FROM physical_table_define WHERE table_name='%s'", schemaRosTableName));
            cmdBuilder.doneCmd();
        }

        // #store wos physical table define
        String createWOSPhysicalTableDefineSQL = String.format(
                "INSERT INTO physical_table_define (db, table_name, table_format, kudu_table_name, hdfs_path, " +
                        "logical_table_id, wos_status, ingest_refcnt) " +
                        "SELECT '%s' AS db, '%s' AS table_name, '%s' AS table_format, '%s' AS kudu_table_name, " +
                        "NULL AS hdfs_path, table_define.id AS logical_table_id, 'INGESTING' AS wos_status, " +
                        "0 AS ingest_refcnt " +
                        "FROM table_define WHERE table_name='%s' LIMIT 1",
                EnvConfig.IMPALA_DB_NAME, schemaWosTableName, "KUDU", kuduTableName,
                schemaInfoViewName);

        // The WOS row starts with wos_status INGESTING and refcount 0, linked to the logical table
        // through the SELECT on table_define.
        cmdBuilder.newCmd();
        cmdBuilder.desc("wos physical table define meta write");
        cmdBuilder.op("mysql_sql", createWOSPhysicalTableDefineSQL);
        cmdBuilder.chk("mysql_sql_has_result",
                String.format("SELECT id FROM physical_table_define WHERE table_name='%s'", schemaWosTableName));
        cmdBuilder.doneCmd();

        cmdBuilder.doneList();

        // The label with the project id names this run in the transaction log written through
        // LoaderTxnLogDao.
        TxnRunner.writeLogAndRun(new LoaderTxnLogDao(), FunctionContext.newInstance(),
            "init_event_table,projectId=" + project.getId(), cmdBuilder.getList());

        // Added only after the run returns, so a later project in the same call avoids these
        // names; if the run throws, none are added.
        allTableNames.add(schemaRosTableName);
        allTableNames.add(schemaWosTableName);
        allTableNames.add(schemaInfoViewName);
    }

    /**
     * Creates a project's profile storage: a Kudu table keyed by id, a view over it, and the
     * table_define and physical_table_define rows, run as one logged command list. No HDFS
     * directory is created here, though an HDFS path is recorded.
     */
    private void initProfileTables(Set<String> allTableNames, ProjectBean project) throws Exception
    {
        String profileWOSPrefix = "profile_wos";
        String profileViewPrefix = "profile_view";
        BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();

        // Simplified clusters fix 6 partitions and 1 replica; otherwise both come from the batch
        // loader config.
        Integer numPartitions = globalConfigInfo.getSimplifiedCluster() ? 6 : batchLoaderConfigInfo.getProfileTabletPartitionNumber();
        Integer replicaNum = globalConfigInfo.getSimplifiedCluster() ? 1 : batchLoaderConfigInfo.getKuduProfileTableReplicaNum();
        String createKuduTableSQLFormat = "CREATE TABLE %s \n" +
                "(\n" +
                "id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n" +
                "first_id STRING ENCODING DICT_ENCODING,\n" +
                "second_id STRING ENCODING DICT_ENCODING,\n" +
                "PRIMARY KEY (id)\n" +
                ")\n" +
                "PARTITION BY HASH (id) PARTITIONS " + numPartitions + "\n" +
                "STORED AS KUDU \n" +
                "TBLPROPERTIES( 'kudu.table_name'='%s'," +
                "'kudu.num_tablet_replicas'='" + replicaNum + "'," +
                "'kudu.master_addresses'='" + LoaderDaemon.instance.getKuduConfigInfo().getMasterAddress() + "')";

        // Reads only the Kudu table; profiles have no Parquet side in either cluster mode.
        String createViewSQLFormat =
            "CREATE VIEW %s AS " +
            "SELECT id, first_id, second_id FROM %s kudu_t";

        // Names come from the profile prefixes and the same table-name snapshot the event init
        // uses.
        String schemaWosTableName = TableInitializer.decideTableName(profileWOSPrefix, project.getId(), allTableNames);
        String schemaViewName = TableInitializer.decideTableName(profileViewPrefix, project.getId(), allTableNames);
        String kuduTableName = TableInitializer.normalizeKuduTableName(
                LoaderDaemon.instance.getKuduConfigInfo().getTableNamespace(), "::",
                EnvConfig.IMPALA_DB_NAME, ".",
                schemaWosTableName);
        String createKuduTableSQL = String.format(createKuduTableSQLFormat, schemaWosTableName, kuduTableName);
        String createViewSQL = String.format(createViewSQLFormat, schemaViewName, schemaWosTableName);

        // Recorded in table_define only; nothing in this method creates the directory.
        String hdfsPath = String.format("%s/data/%d/profile", EnvConfig.SA_HDFS_ROOT, project.getId());

        logger.info("begin table init for project={}, tableType={}, tableName={}, createKuduTableSql=[{}], createViewSql=[{}].",
                project, 1, schemaWosTableName, createKuduTableSQL, createViewSQL);

        CmdBuilder cmdBuilder = new CmdBuilder();
        cmdBuilder.newList();

        // #create wos tables
        cmdBuilder.newCmd();
        cmdBuilder.desc("wos table create sql");
        cmdBuilder.op("impala_sql", createKuduTableSQL);
        cmdBuilder.chk("impala_table_exist", schemaWosTableName);
        cmdBuilder.doneCmd();

        // # create view
        cmdBuilder.newCmd();
        cmdBuilder.desc("view create sql");
        cmdBuilder.op("impala_sql", createViewSQL);
        cmdBuilder.chk("impala_table_exist", schemaViewName);
        cmdBuilder.doneCmd();

        // Type 1 marks the profile logical table, the value checkAndInitProjectStorage looks for.
        String createTableDefineSQL = String.format("INSERT INTO table_define " +
                        "(`db`, `type`, `hdfs_path`, `table_name`, `comment`, `project_id`) VALUES " +
                        "('%s', %d, '%s', '%s', '%s', %d)",
                EnvConfig.IMPALA_DB_NAME, 1, hdfsPath, schemaViewName,
                "profile view", project.getId());

        // #store logical table define
        cmdBuilder.newCmd();
        cmdBuilder.desc("table define meta write");
        cmdBuilder.op("mysql_sql", createTableDefineSQL);
        cmdBuilder.chk("mysql_sql_has_result",
                String.format("SELECT id FROM table_define WHERE table_name='%s'", schemaViewName));
        cmdBuilder.doneCmd();

        // #store wos physical table define
        String createWOSPhysicalTableDefineSQL = String.format(
                "INSERT INTO physical_table_define (db, table_name, table_format, kudu_table_name, hdfs_path, " +
                        "logical_table_id, wos_status, ingest_refcnt) " +
                        "SELECT '%s' AS db, '%s' AS table_name, '%s' AS table_format, '%s' AS kudu_table_name, " +
                        "NULL AS hdfs_path, table_define.id AS logical_table_id, 'INGESTING' AS wos_status, " +
                        "0 AS ingest_refcnt " +
                        "FROM table_define WHERE table_name='%s' LIMIT 1",
                EnvConfig.IMPALA_DB_NAME, schemaWosTableName, "KUDU", kuduTableName,
                schemaViewName);

        // Like the event WOS row, it starts as INGESTING with refcount 0 and links to table_define
        // through the view name.
        cmdBuilder.newCmd();
        cmdBuilder.desc("profile kudu physical table define meta write");
        cmdBuilder.op("mysql_sql", createWOSPhysicalTableDefineSQL);
        cmdBuilder.chk("mysql_sql_has_result",
                String.format("SELECT id FROM physical_table_define WHERE table_name='%s'", schemaWosTableName));
        cmdBuilder.doneCmd();
        cmdBuilder.doneList();

        // Runs the four commands in order under a label carrying the project id.
        TxnRunner.writeLogAndRun(new LoaderTxnLogDao(), FunctionContext.newInstance(),
                "init_profile_table,projectId=" + project.getId(), cmdBuilder.getList());
    }
}
