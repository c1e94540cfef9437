/*
 * Empties the data of each project's table types 0 and 1 while keeping each table definition. For
 * each table it marks the table external and deletes its HDFS directory, snapshots included. It
 * then recreates that directory with mode 777, captures the SHOW CREATE TABLE text, drops the
 * table and replays that text to create it again. init must run before cleanAllTables. init sets
 * the ZooKeeper client that supplies all configuration, and it starts the metadata connection
 * pool.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class TableCleaner {
    private static final Logger logger = LoggerFactory.getLogger(TableCleaner.class);

    private ZookeeperClient zookeeperClient;
    public void init() throws Exception {
        zookeeperClient = new ZookeeperClient();
        MetaConnectionPool.init();
    }


    /**
     * Runs USE and SHOW CREATE TABLE as one list and keeps only the last statement's rows. The
     * "result" value of each row is concatenated with no separator, so rows "CREATE TABLE t (" and
     * "id INT)" come back as one statement.
     */
    private String getShowCreateTableSql(LoaderImpalaClient client, TableBean table) throws Exception {
        List<String> sqlList = new ArrayList<>();

        sqlList.add("USE " + table.getDb());
        sqlList.add("SHOW CREATE TABLE " + table.getTableName());

        return Joiner.on("").join(
            client.loaderExecuteSqlListGetLastResult(sqlList).stream()
                .map(x -> x.get("result"))
                .collect(Collectors.toList())
        );
    }


    private void dropTable(LoaderImpalaClient client, TableBean table) throws Exception {
        client.loaderExecuteSingleSql(table.getDb(), "drop table " + table.getTableName());
    }

    /**
     * With EXTERNAL set to TRUE, Impala's later DROP TABLE leaves the table's HDFS directory in
     * place instead of deleting it.
     */
    private void makeTableExternal(LoaderImpalaClient client, TableBean table) throws Exception {
        logger.info("make external, table={}", table);

        String cmd = "ALTER TABLE " + table.getTableName() + " SET TBLPROPERTIES('EXTERNAL'='TRUE');";
        logger.info("make external sql=[{}]", cmd);
        client.loaderExecuteSingleSql(table.getDb(), cmd);
    }


    private void cleanTable(LoaderImpalaClient client, TableBean table) throws Exception {

        logger.info("begin clean table : {}", table);

        // A new HdfsUtil is built for each table, with the global and batch loader configuration
        // read from ZooKeeper at that moment.
        HdfsUtil hdfsUtil = new HdfsUtil();
        hdfsUtil.setGlobalConfigInfo(zookeeperClient.getGlobalConfigInfo());
        hdfsUtil.setBatchLoaderConfigInfo(zookeeperClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class));

        makeTableExternal(client, table);
        // Order matters: the table becomes external before its directory is removed and before the
        // drop. The create statement must be read before dropTable, because after the drop there
        // is no table left to describe.
        hdfsUtil.removeDirectoryRecursiveContainingSnapshots(table.getHdfsPath());

        HDFSClient hdfsClient = new HDFSClient();
        hdfsClient.mkdirIfNotExist(table.getHdfsPath());
        // Recreating the directory and opening its permissions leaves an empty, writable location
        // for the table that is created again below.
        hdfsClient.chmod777(table.getHdfsPath());

        String showCreateSql = getShowCreateTableSql(client, table);
        dropTable(client, table);
        client.loaderExecuteSingleSql(table.getDb(), showCreateSql);

        logger.info("finish clean table : {}", table.getTableName());
    }

    private void cleanAllTables() throws Exception {
        HiveConfigInfo hiveConfigInfo = zookeeperClient.getImpalaInfoAsHiveConfig();
        // Kerberos login happens before the Impala client is created from the connection settings
        // read from ZooKeeper.
        KerberosUtils.autoLogin();
        LoaderImpalaClient client = new LoaderImpalaClient(hiveConfigInfo.getHiveUrlList(),
            hiveConfigInfo.getHiveUser(), hiveConfigInfo.getHivePassword());

        TableDao tableDao = new TableDao();
        ProjectMapContainer pidTypeTable = tableDao.getProjectWithTables();
        // The raw key set is cast to project ids, and each table is then looked up by project id
        // and table type.
        for (Integer pid : (Set<Integer>) pidTypeTable.keySet()) {
            // 每个项目清理表类型 0 和 1
            for (int tt : new int[]{0, 1}) {
                    cleanTable(client, (TableBean) pidTypeTable.get(pid, tt));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TableCleaner tableCleaner = new TableCleaner();

        tableCleaner.init();
        tableCleaner.cleanAllTables();
    }
}
