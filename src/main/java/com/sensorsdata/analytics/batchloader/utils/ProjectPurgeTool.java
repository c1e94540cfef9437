/*
 * Purges one project, given as the last command-line argument, from Impala and HDFS. runPurge logs
 * in with Kerberos, reads configuration from ZooKeeper, opens the Impala client and the metadata
 * pool, resolves exactly one matching project, reads FORCE_PURGE, and then calls purgeProject.
 * purgeProject validates table types and formats before it drops anything. It then drops logical
 * views, then physical tables by format, then the project's external view, profile-mapped table
 * and segmenter tables, and finally moves HDFS data into a timestamped record directory.
 * forcePurge only turns errors in the view, physical-table and external-view drops into logged
 * warnings; the other steps still throw.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.SegmenterConstants;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.ProjectBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.constants.FormatName;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.ProjectDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class ProjectPurgeTool {

    private static final Logger logger = LoggerFactory.getLogger(ProjectPurgeTool.class);

    /**
     * Read from ZooKeeper in runPurge and handed to HdfsUtil when PARQUET data is moved.
     */
    private BatchLoaderConfigInfo batchLoaderConfigInfo;
    private LoaderImpalaClient impala;
    /**
     * Set in runPurge before purgeProject runs; when true, drop failures inside the guarded try
     * blocks are logged and skipped.
     */
    private boolean forcePurge = false;

    /**
     * Its simplified-cluster flag decides whether any HDFS directory is created or any data is
     * moved.
     */
    private GlobalConfigInfo globalConfigInfo;

    /**
     * Callers must first set globalConfigInfo, batchLoaderConfigInfo, impala and forcePurge, which
     * runPurge does. Steps that already ran are not undone when a later step throws.
     */
    private void purgeProject(ProjectBean targetProject) throws Exception {
        // The current millisecond time in the name gives repeated purges of the same project
        // separate record directories, for example purge_project_p5_time followed by the
        // milliseconds.
        String purgedDir = String.format("purge_project_p%d_time%d", targetProject.getId(),
                System.currentTimeMillis());

        String projectPurgeBase = Paths.get(BatchLoaderConstants.RUNTIME_BASE, "project_purge").toString();
        String projectPurgeRecordDir = Paths.get(projectPurgeBase, purgedDir).toString();
        String eventPurgeRecordDir = Paths.get(projectPurgeRecordDir, "event").toString();
        String profilePurgeRecordDir = Paths.get(projectPurgeRecordDir, "profile").toString();
        String segmenterPurgeRecordDir = Paths.get(projectPurgeRecordDir, "SEGMENTER").toString();

        // Parents are created before children so each mkdir has an existing parent.
        if (!globalConfigInfo.getSimplifiedCluster()) {
            HDFSClient hdfsClient = new HDFSClient();
            hdfsClient.mkdirIfNotExist(projectPurgeBase);
            hdfsClient.mkdirIfNotExist(projectPurgeRecordDir);
            hdfsClient.mkdirIfNotExist(eventPurgeRecordDir);
            hdfsClient.mkdirIfNotExist(profilePurgeRecordDir);
            hdfsClient.mkdirIfNotExist(segmenterPurgeRecordDir);
        }

        TableDao tableDao = new TableDao();
        PhysicalTableDao physicalTableDao = new PhysicalTableDao();

        // Loads every table definition and filters by project id in memory.
        List<TableBean> allLogicalTablesForProject = tableDao.getAllTableDefines()
                .stream().filter(x -> x.getProjectId() == targetProject.getId())
                .collect(Collectors.toList());
        logger.info("logicals=[{}]", Joiner.on(", ")
                .join(allLogicalTablesForProject.stream().map(TableBean::toString).collect(Collectors.toList())));
        List<PhysicalTableBean> allPhysicalTablesForProject = physicalTableDao.getAllPhysicalTablesByLogicTableIds(
                allLogicalTablesForProject
                        .stream().map(TableBean::getId).collect(Collectors.toSet()));
        logger.info("physicals=[{}]", Joiner.on(", ").join(allPhysicalTablesForProject.stream()
                .map(PhysicalTableBean::toString).collect(Collectors.toList())));
        {
            // Only types 0 and 1 are accepted; any other type aborts the purge before anything is
            // dropped.
            long badTableDefined = allLogicalTablesForProject.stream()
                    .filter(x -> !(x.getType() == 0
                            || x.getType() == 1)).count();
            if (badTableDefined > 0) {
                throw new Exception("table define has bad table type. badTableCnt=" + badTableDefined);
            }
        }

        {
            // check all formats are known
            long badDefineCnt = allPhysicalTablesForProject.stream()
                    .filter(x -> x.getTableFormat() == null || !FormatName.ALL_LEGAL_NAME.contains(x.getTableFormat()))
                    .count();
            // A null format also counts as bad here, so the switch below never receives a null
            // string.
            if (badDefineCnt > 0) {
                throw new Exception("bad physical table define. badPhysicalCnt=" + badDefineCnt);
            }
        }

        // Each logical table name is dropped as a VIEW, and only if it exists in that table's
        // database. Table names are fetched again for each table.
        for (TableBean logicalTable : allLogicalTablesForProject) {
            Set<String> logicTableDbTableNames = SqlSnippet.getAllTableNames(impala, logicalTable.getDb());
            try {
                if (logicTableDbTableNames.contains(logicalTable.getTableName())) {
                    // purge event view
                    logger.info("purge table view, viewName={}", logicalTable.getTableName());
                    // The old CREATE statement is written to the log before the view is dropped.
                    logger.info("log old view create sql, sql=[{}]", impala
                            .loaderShowCreateTable(logicalTable.getDb(), logicalTable.getTableName()));
                    List<String> sqlList = new ArrayList<>();
                    // USE comes first because the DROP names the view unqualified; the list runs
                    // in order in one call.
                    sqlList.add("USE " + logicalTable.getDb());
                    sqlList.add("DROP VIEW " + logicalTable.getTableName());
                    logSqlList(sqlList);
                    impala.loaderExecuteSqlList(sqlList);
                }
            } catch (Exception ex) {
                // With forcePurge the loop moves on to the next table; otherwise the exception
                // ends the purge, and views already dropped stay dropped.
                if (forcePurge) {
                    logger.error("error while purging, forcePurge={}, ignore.", forcePurge, ex);
                } else {
                    throw ex;
                }
            }
        }

        for (PhysicalTableBean physicalTable : allPhysicalTablesForProject) {
            logger.info("purge table {}", physicalTable.getTableName());
            // The name lookup sits outside the try, so a failure there throws even when forcePurge
            // is set.
            Set<String> physicalTableDbTableNames = SqlSnippet.getAllTableNames(impala, physicalTable.getDb());
            if (physicalTableDbTableNames.contains(physicalTable.getTableName())) {
                try {
                    switch (physicalTable.getTableFormat()) {
                        case "PARQUET": {
                            logger.info("purge event ros table, tableName={}", physicalTable.getTableName());
                            List<String> sqlList = new ArrayList<>();
                            sqlList.add("USE " + physicalTable.getDb());
                            // Marking a PARQUET table external makes DROP TABLE remove only the
                            // metadata, leaving the HDFS files to be moved below.
                            sqlList.add("ALTER TABLE " + physicalTable.getTableName()
                                    + " SET TBLPROPERTIES('EXTERNAL'='TRUE')");
                            sqlList.add("DROP TABLE " + physicalTable.getTableName());
                            logSqlList(sqlList);
                            impala.loaderExecuteSqlList(sqlList);
                            if (!globalConfigInfo.getSimplifiedCluster()) {
                                HDFSClient hdfsClient = new HDFSClient();
                                HdfsUtil hdfsUtil = new HdfsUtil();
                                hdfsUtil.setGlobalConfigInfo(globalConfigInfo);
                                hdfsUtil.setBatchLoaderConfigInfo(batchLoaderConfigInfo);
                                // Snapshots under the table path are handled before the path is
                                // moved into the event record directory.
                                hdfsUtil.getRidOfSnapshotsRecursive(hdfsClient, physicalTable.getHdfsPath());
                                hdfsClient.move(physicalTable.getHdfsPath(),
                                        Paths.get(eventPurgeRecordDir, "purged_data").toString());
                            }
                            break;
                        }
                        case "KUDU": {
                            logger.info("purge wos table, tableName={}", physicalTable.getTableName());
                            List<String> sqlList = new ArrayList<>();
                            sqlList.add("USE " + physicalTable.getDb());
                            // Setting EXTERNAL to FALSE makes Impala delete the underlying Kudu
                            // table on DROP TABLE; nothing is moved on HDFS.
                            sqlList.add("ALTER TABLE " + physicalTable.getTableName()
                                    + " SET TBLPROPERTIES('EXTERNAL'='FALSE')");
                            sqlList.add("DROP TABLE " + physicalTable.getTableName());
                            logSqlList(sqlList);
                            impala.loaderExecuteSqlList(sqlList);
                            break;
                        }
                        default:
                            // Formats that pass the legality check but are neither PARQUET nor
                            // KUDU end here. Like other failures in this try, the error is ignored
                            // under forcePurge.
                            throw new Exception("bad physical table format, table=" + physicalTable.toString());
                    }
                } catch (Exception ex) {
                    if (forcePurge) {
                        logger.error("error while purging, forcePurge={}, ignore.", forcePurge, ex);
                    } else {
                        throw ex;
                    }
                }
            }
        }

        // 删除外部表
        String externalTableName = getExternalViewName(targetProject.getId());
        Set<String> externalDbTableNames = SqlSnippet.getAllTableNames(impala, EnvConfig.IMPALA_DB_NAME);
        // For project 5 this is event_external_view_p5 in the shared Impala database. Drop errors
        // follow forcePurge, but the name lookup does not.
        if (externalDbTableNames.contains(externalTableName)) {
            List<String> sqlList = new ArrayList<>();
            try {
                logger.info("purge external dimension table view, viewName={}", externalTableName);
                sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
                sqlList.add("DROP VIEW IF EXISTS " + externalTableName);
                logSqlList(sqlList);
                impala.loaderExecuteSqlList(sqlList);
            } catch (Exception ex) {
                if (forcePurge) {
                    logger.error("error while purging, forcePurge={}, ignore.", forcePurge, ex);
                } else {
                    throw ex;
                }
            }
        }

        // 删除 profile_mapped_id_p${projectId} 表
        String profileMappedTableName = getProfileMappedTableName(targetProject.getId());
        {
            List<String> sqlList = new ArrayList<>();
            // There is no existence check and no forcePurge handling here; IF EXISTS makes a
            // missing table harmless, but any other error ends the purge.
            sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
            sqlList.add("DROP TABLE IF EXISTS " + profileMappedTableName);
            logSqlList(sqlList);
            impala.loaderExecuteSqlList(sqlList);
        }

        // 删除分群表
        Set<String> segmenterTableNames =
                impala.loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME)
                        .stream().filter(x -> x.matches(String.format("segmenter_pj%d(\\D.*)?", targetProject.getId())))
                        .collect(Collectors.toSet());
        // The pattern allows only a non-digit after the id, so project 1 matches segmenter_pj1 and
        // segmenter_pj1_x but not segmenter_pj12. Errors here are not caught.
        for (String segmenterTableName : segmenterTableNames) {
            List<String> sqlList = new ArrayList<>();
            sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
            sqlList.add("DROP TABLE IF EXISTS " + segmenterTableName);
            logSqlList(sqlList);
            impala.loaderExecuteSqlList(sqlList);
        }

        // Segmenter storage for the project is moved to the record directory last, and only on
        // non-simplified clusters.
        if (!globalConfigInfo.getSimplifiedCluster()) {
            HDFSClient hdfsClient = new HDFSClient();
            hdfsClient.move(String.format(SegmenterConstants.SEGMENTER_STORE_PATH, targetProject.getId()),
                    Paths.get(segmenterPurgeRecordDir, "purged_data").toString());
        }
    }

    private static String getExternalViewName(int projectId) {
        return "event_external_view_p" + projectId;
    }

    private static String getProfileMappedTableName(int projectId) {
        return String.format("profile_mapped_id_p%d", projectId);
    }

    public static void main(String[] args) throws Exception {
        ProjectPurgeTool projectPurgeTool = new ProjectPurgeTool();
        projectPurgeTool.runPurge(args);
    }

    /**
     * Parses the project id, loads configuration and clients, checks that the project exists, and
     * then runs purgeProject. The metadata pool is destroyed whether or not the purge succeeds.
     */
    private void runPurge(String[] args) throws Exception {
        final Integer projectId;
        {
            // Only the last argument is read, and an empty argument array throws
            // ArrayIndexOutOfBoundsException. isNumeric accepts digits only, so "-3" or "" keeps
            // the -1 sentinel and is rejected, while a digit string too large for an int makes
            // Integer.valueOf throw.
            String projectIdString = args[args.length - 1];
            Integer targetProjectId = -1;
            if (StringUtils.isNumeric(projectIdString)) {
                targetProjectId = Integer.valueOf(projectIdString);
            }
            if (targetProjectId == -1) {
                throw new Exception("bad projectId, projectId=" + targetProjectId);
            }
            projectId = targetProjectId;
        }

        // init
        HiveConfigInfo hiveConfig;
        // The ZooKeeper client is closed by try-with-resources once the configurations are read.
        // The Kerberos login runs before those reads.
        try (ZookeeperClient zookeeperClient = new ZookeeperClient()) {
            KerberosUtils.autoLogin();
            zookeeperClient.getImpalaInfo();
            globalConfigInfo = zookeeperClient.getGlobalConfigInfo();
            batchLoaderConfigInfo = zookeeperClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
            hiveConfig = zookeeperClient.getImpalaInfoAsHiveConfig();
        }
        impala = new LoaderImpalaClient(hiveConfig.getHiveUrlList(), hiveConfig.getHiveUser(),
                hiveConfig.getHivePassword());

        try {
            MetaConnectionPool.init();
            ProjectDao projectDao = new ProjectDao();
            List<ProjectBean> allProjectBeanFiltered = projectDao.getAllProjects().stream()
                    .filter(x -> x.getId().equals(projectId)).collect(Collectors.toList());
            if (allProjectBeanFiltered.size() != 1) {
                throw new Exception("can not find target projectId, find " + allProjectBeanFiltered.size()
                        + " targets. projectId=" + projectId);
            }
            // Any value of FORCE_PURGE, even an empty one, enables forcing; only an unset variable
            // disables it.
            String forcePurgeEnv = System.getenv("FORCE_PURGE");
            if (null != forcePurgeEnv) {
                logger.info("FORCE_PURGE={}", forcePurgeEnv);
                forcePurge = true;
            } else {
                forcePurge = false;
            }
            logger.info("forcePurge={}", forcePurge);
            ProjectBean projectBean = allProjectBeanFiltered.get(0);
            purgeProject(projectBean);
        } finally {
            MetaConnectionPool.destroy();
        }
    }

    /**
     * Each statement list is logged, one statement per line, before it runs.
     */
    private void logSqlList(List<String> sqlList) {
        logger.info("sqlList=[{}]", Joiner.on("\n").join(sqlList));
    }
}
