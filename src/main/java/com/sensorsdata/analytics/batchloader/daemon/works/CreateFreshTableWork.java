/*
 * Makes sure a project's first type-0 logical table has a physical WOS table in status FRESH. If
 * none exists, it clones the DDL of an INGESTING or FULL Kudu physical table under a new name and
 * sets the hash bucket count. It then runs a two-command transaction that creates the Impala table
 * and inserts its metadata row. All of this happens inside doLaunch, and doCheckFinish reports
 * done at once. An existing FRESH table makes the launch a no-op; a missing precondition or an
 * exception starts the Terminator shutdown phase instead of retrying.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.sql.SqlTools;
import com.sensorsdata.analytics.batchloader.daemon.txn.TxnRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.builder.CmdBuilder;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFreshTableWork extends WorkBase
{
    private static final Logger logger = LoggerFactory.getLogger(CreateFreshTableWork.class);

    /**
     * Only source of the Kudu hash bucket count, read once per launch.
     */
    private final BatchLoaderConfigInfo batchLoaderConfigInfo;

    public CreateFreshTableWork(int projectId, BatchLoaderConfigInfo batchLoaderConfigInfo)
    {
        super(projectId);
        this.batchLoaderConfigInfo = batchLoaderConfigInfo;
    }

    @Override
    public void doLaunch()
    {
        try
        {
            // The first table of type 0 for the project is taken as the logical table, and its id
            // is the key for finding its physical tables.
            TableBean logicalTableBean = new TableDao().getTableByProjectAndTypeFirst(
                this.getProjectId(), 0);
            // Without a logical table there is nothing to clone from, so the daemon is asked to
            // shut down rather than skipping quietly.
            if (null == logicalTableBean)
            {
                String error =
                    "fail to create fresh table, logical table not ready, projectId=" + this.getProjectId();
                logger.error(error);
                Terminator.beginShutdownPhase(error);
                return;
            }
            List<PhysicalTableBean> physicalTables =
                new PhysicalTableDao().getPhysicalTablesOfLogicalTableId(logicalTableBean.getId());
            // if FRESH table exists, no need to add
            if (physicalTables.stream()
                .filter(p -> p.getWosStatus() != null)
                .filter(p -> p.getWosStatus().equalsIgnoreCase("FRESH")).count() > 0)
            {
                logger.debug("freshTable for projectId={} already exists, no need to add.", this.getProjectId());
                return;
            }

            // Both status and format must be non-null before the case-insensitive compares. Only
            // Kudu tables that are INGESTING or FULL qualify, because the clone SQL that follows
            // is built from a Kudu table.
            List<PhysicalTableBean> template = physicalTables.stream()
                .filter(p -> p.getWosStatus() != null && p.getTableFormat() != null)
                .filter(p ->
                    (p.getWosStatus().equalsIgnoreCase("INGESTING")
                        || p.getWosStatus().equalsIgnoreCase("FULL"))
                        && p.getTableFormat().equalsIgnoreCase("KUDU"))
                .collect(Collectors.toList());
            if (template.isEmpty())
            {
                String error = "can not find ingesting/full kudu wos table, projectId=" + this.getProjectId();
                logger.error(error);
                Terminator.beginShutdownPhase(error);
                return;
            }

            // The first qualifying table in DAO order is used; no further choice is made among
            // several candidates.
            PhysicalTableBean templateTable = template.get(0);
            String newTableNameMySQLStyle = "event_wos";
            // The current Impala table names go to decideTableName together with the base name
            // "event_wos" and the project id, so the chosen name is decided against what already
            // exists.
            Set<String> allTables = SharedImpalaClient.getLoaderHiveClient()
                .loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME);
            String newTableNameImpalaStyle =
                TableInitializer
                    .decideTableName(newTableNameMySQLStyle, this.getProjectId(), allTables);
            // The Kudu name is built from the configured Kudu table namespace, "::", the Impala
            // database name, "." and the chosen Impala name.
            String newTableNameKuduStyle = TableInitializer.normalizeKuduTableName(
                LoaderDaemon.instance.getKuduConfigInfo().getTableNamespace(),
                "::",
                EnvConfig.IMPALA_DB_NAME,
                ".",
                newTableNameImpalaStyle);

            SqlTools sqlTools = new SqlTools();
            // The lambda ignores its argument and always returns the new (Impala name, Kudu name)
            // pair, so the cloned DDL targets the new table.
            String sql = sqlTools.getCloneKuduTableSql(templateTable, x ->
                new ImmutablePair<>(newTableNameImpalaStyle, newTableNameKuduStyle));

            Integer bucketNum = batchLoaderConfigInfo.getKuduTableBucketNumber();
            // A missing config value falls back to 3 buckets.
            if (null == bucketNum)
            {
                bucketNum = 3;
            }
            String actualSql = sqlTools.setDistributedByHash(sql, bucketNum);
            // A null result means the bucket clause could not be applied; the else branch logs the
            // unmodified clone SQL and starts shutdown.
            if (null != actualSql)
            {
                if (LoaderDaemon.verboseLogOn)
                {
                    logger.debug("new kudu table use bucketNum={}, sql=[{}]", bucketNum, actualSql);
                }
                // One list of two commands is built in order. The Impala create comes first and
                // the metadata insert second, and each operation is paired with a check of its
                // expected effect (table exists, row found).
                CmdBuilder builder = new CmdBuilder();
                builder.newList();
                {
                    builder.newCmd();
                    builder.desc("wos table create sql");
                    builder.op("impala_sql", actualSql);
                    builder.chk("impala_table_exist", newTableNameImpalaStyle);
                    builder.doneCmd();
                }
                {
                    builder.newCmd();
                    builder.desc("record wos table to meta");
                    // The new row copies db and logical_table_id from the template, leaves
                    // hdfs_path NULL, and starts with wos_status FRESH and ingest_refcnt 0. That
                    // is the state the FRESH check above looks for on the next launch.
                    String mysqlSql = String.format(
                        "INSERT INTO physical_table_define "
                            + "(db, table_name, table_format, kudu_table_name, hdfs_path, logical_table_id, wos_status, ingest_refcnt) "
                            + "VALUES ('%s', '%s', '%s', '%s', NULL, %d, '%s', %d)",
                        templateTable.getDb(), newTableNameImpalaStyle, "KUDU", newTableNameKuduStyle,
                        templateTable.getLogicalTableId(), "FRESH", 0);
                    builder.op("mysql_sql", mysqlSql);
                    // The check finds the row by the new Impala table name alone.
                    String chkSql = String.format("SELECT id FROM physical_table_define WHERE table_name='%s'", newTableNameImpalaStyle);
                    builder.chk("mysql_sql_has_result", chkSql);
                    builder.doneCmd();
                }
                builder.doneList();

                LoaderTxnLogDao txnLogDao = new LoaderTxnLogDao();
                FunctionContext functionContext = FunctionContext.newInstance();
                // The command list goes to TxnRunner together with the txn log DAO, a new function
                // context and a label that carries the project id.
                TxnRunner.writeLogAndRun(txnLogDao, functionContext,
                    "create_fresh_table,projectId=" + this.getProjectId(),
                    builder.getList());
            }
            else
            {
                String error = "fail to create fresh table, " + "some broken sql generate" +
                    ", projectId=" + this.getProjectId() +
                    ", sql=[" + sql + "]";
                logger.error(error);
                Terminator.beginShutdownPhase(error);
            }
        }
        catch (Exception e)
        {
            logger.error("fail to add fresh table for projectId={}", this.getProjectId(), e);
            Terminator.beginShutdownPhase("fail to add fresh table for projectId=" + this.getProjectId(), e);
        }
    }

    /**
     * All work is synchronous in doLaunch, so the work counts as finished as soon as it is
     * checked.
     */
    @Override
    public boolean doCheckFinish()
    {
        return true;
    }
}
