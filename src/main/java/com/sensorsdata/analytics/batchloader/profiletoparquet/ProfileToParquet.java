/*
 * Copies each project's profile rows out of its Kudu table into Parquet files on HDFS, then
 * repoints the metadata at a new external Impala table over those files. For every project id
 * loaded in init, loadConfigAndClients creates the external Parquet table and runs a map-only job
 * whose mapper converts Kudu rows into Parquet under a directory named by startTime. It then sets
 * the table location to that directory and writes a rollback script before swapping the
 * table_define and physical_table_define rows. newProfileJob and updateTableLocation both build
 * the output path from the shared startTime, so they agree on it. Any exception ends the loop, and
 * run returns -2.
 */
package com.sensorsdata.analytics.batchloader.profiletoparquet;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.profiletokudu.ProfileToKudu;
import com.sensorsdata.analytics.batchloader.utils.HadoopJobConfUtil;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobPriority;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.ToolRunner;
import org.apache.kudu.mapreduce.KuduTableInputFormatCompat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * 此Job用于将profile全量数据从kudu表导入到不可修改的impala 表中. 实现方法为从Kudu表中导出, 然后写成parquet格式, 导入到新的HDFS目录中,
 * 再基于该HDFS目录创建新的HDFS表.
 *
 */
public class ProfileToParquet extends BatchLoaderJob {

    private static final Logger logger = LoggerFactory.getLogger(ProfileToParquet.class);

    /**
     * Filled once in init from metaClient; the set drops duplicate ids, and its iteration order
     * decides which project is processed first.
     */
    private Set<Integer> projectIds;
    private String kuduMasterAddress;

    /**
     * Milliseconds at construction. For project 3 the job writes to
     * SA_HDFS_ROOT/data/3/profile_backup/<startTime>, and updateTableLocation rebuilds the same
     * string, so the value must stay fixed for the whole run.
     */
    private long startTime;

    private ProfileToParquet() {
        projectIds = new HashSet<>();
        startTime = System.currentTimeMillis();
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic Hadoop options before calling run, and the process exits with
        // run's result: 0, -1 or -2.
        int res = ToolRunner.run(new ProfileToParquet(), args);
        System.exit(res);
    }

    @Override
    public void init() throws Exception {
        // Runs before kuduConfigInfo and metaClient are read on the next lines.
        super.init();
        logger.info("init from zookeeper finish.");
        kuduMasterAddress = kuduConfigInfo.getMasterAddress();
        projectIds.addAll(metaClient.getProjectIds());
    }

    /**
     * Builds a map-only job that scans the whole Kudu profile table through
     * ProfileToParquetMapper. An existing output directory is deleted first, because
     * FileOutputFormat refuses to start when its output path already exists.
     */
    private Job newProfileJob(int projectId, String profileTableName) throws Exception {
        Configuration conf = getJobConf(projectId);
        HadoopJobConfUtil.initDefaultJobConf(conf, batchLoaderConfigInfo);
        conf.set("kudu.mapreduce.input.table", profileTableName);
        conf.set("kudu.mapreduce.master.address", kuduMasterAddress);
        // Gives Kudu operations and sockets 60 seconds each before timing out.
        conf.setLong("kudu.mapreduce.operation.timeout.ms", 60000L);
        conf.setLong("kudu.mapreduce.socket.timeout.ms", 60000L);
        // The mapper reads this value back as the size limit passed on each write; it reuses the
        // event merger minimum size setting.
        conf.setLong("parquet.file.max.size", batchLoaderConfigInfo.getEventMergerMinSize());
        SensorsAnalyticsUtils.setPropertiesToHadoopJobConf(conf);
        Job job = Job.getInstance(conf);
        Date date = new Date();
        String jobName =
            String.format("ProfileToParquet-[%s]-%s", profileTableName, DateFormat.SHORT_DATETIME_FORMAT.format(date));
        job.setJobName(jobName);
        job.setPriority(JobPriority.NORMAL);
        // With speculation off, each split is read and written by a single attempt.
        job.setMapSpeculativeExecution(false);
        job.setJarByClass(ProfileToParquet.class);
        job.setMapperClass(ProfileToParquetMapper.class);
        // Void keys and ProfileData values match the mapper's declared output types.
        job.setMapOutputKeyClass(Void.class);
        job.setMapOutputValueClass(ProfileData.class);
        // Zero reducers make the mapper output final, with no shuffle.
        job.setNumReduceTasks(0);
        job.setInputFormatClass(KuduTableInputFormatCompat.class);
        KerberosUtils.setHadoopConfWithKuduAccess(kuduMasterAddress, job);

        String profileBackupDir =
            String.format("%s/data/%d/profile_backup/%d", EnvConfig.SA_HDFS_ROOT, projectId, startTime);
        if (hdfsClient.exists(profileBackupDir)) {
            hdfsClient.deleteDirectoryForce(profileBackupDir);
        }
        FileOutputFormat.setOutputPath(job, new Path(profileBackupDir));

        // The mapper never calls context.write itself, so the lazy wrapper keeps the job from
        // creating empty text part files.
        LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
        return job;
    }

    /**
     * Creates an external Parquet table under a name from decideTableName and returns that name.
     * The table starts at the initial subdirectory; updateTableLocation later moves it to the job
     * output.
     */
    private String createProfileTable(int projectId) throws Exception {
        final String PROFILE_BACKUP = "profile_backup";
        final String PROFILE_BACKUP_DIR_PATTERN = EnvConfig.SA_HDFS_ROOT + "/data/%d/profile_backup";
        final String CREATE_PROFILE_TABLE_SQL_PTN =
            "CREATE EXTERNAL TABLE %s (\n" + "id bigint, \n"
                + "first_id string, \n"
                + "second_id string%s)\n"
                + "STORED AS PARQUET LOCATION '%s/initial'";

        String profileTableName = TableInitializer.decideTableName(PROFILE_BACKUP, projectId, new HashSet<String>());
        String profileBackupDir = String.format(PROFILE_BACKUP_DIR_PATTERN, projectId);
        // Creates the per-project backup parent directory on first use and opens its permissions;
        // later runs reuse it.
        if (!hdfsClient.exists(profileBackupDir)) {
            hdfsClient.mkdirIfNotExist(profileBackupDir);
            hdfsClient.chmod777(profileBackupDir);
        }

        String colDefines = buildColumnDefines(projectId);
        // colDefines starts with a comma and newline, so with one property the SQL ends "second_id
        // string,\nage bigint)\nSTORED AS PARQUET LOCATION '<dir>/initial'". With no properties,
        // only the three fixed columns remain.
        String sql = String.format(CREATE_PROFILE_TABLE_SQL_PTN, profileTableName, colDefines, profileBackupDir);

        logger.info("begin to create profile table for project: {}", projectId);
        logger.info("create profile parquet table sql: [{}]", sql);
        impalaClient.loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, sql);
        logger.info("create profile kudu table succeed: {}", profileTableName);

        return profileTableName;
    }

    /**
     * Turns each property of table type 1 into ",<newline><column> <type>", with %n as the
     * platform line separator. A property with no column bean aborts the whole project before any
     * table is created.
     */
    private String buildColumnDefines(int projectId) throws SQLException, SensorsAnalyticsException {
        StringBuilder colDefines = new StringBuilder();
        List<PropertyBean> props = metaClient.getPropertyBeanByTableType(1, projectId);
        for (PropertyBean prop : props) {
            PropertyColumnBean propCol =
                    metaClient.getPropertyColumnBeanFromMySql(prop.getId(), prop.getDataType());
            if (propCol == null) {
                logger.error("failed to get property column bean by property bean: {}", prop);
                throw new SensorsAnalyticsException("failed to get property column bean");
            }
            String columnName = propCol.getColumnName();
            String colType = toSqlType(DataType.fromInt(propCol.getDataType()));
            colDefines.append(String.format(",%n%s %s", columnName, colType));
        }

        logger.info("property column defines: [{}]", colDefines);
        return colDefines.toString();
    }

    /**
     * STRING and LIST become string; BOOL, DATE, DATETIME and NUMBER become bigint. Any other type
     * throws, which stops the CREATE TABLE for the project.
     */
    private String toSqlType(DataType type) throws SensorsAnalyticsException {
        switch (type) {
        case STRING:
        case LIST:
            return "string";
        case BOOL:
        case DATE:
        case DATETIME:
        case NUMBER:
            return "bigint";
        default:
            throw new SensorsAnalyticsException("can not adding column for unknown type.");
        }
    }

    private void runJob(Job job) throws Exception {
        // Submitting first makes the job id and tracking URL available for logging; the following
        // waitForCompletion then only waits, because the job is already submitted.
        job.submit();
        String jobId = job.getJobID().toString();
        logger.info("Submit hadoop job {}, trackingURL: {}", jobId, job.getTrackingURL());
        // Passing true prints progress while blocking until the job ends.
        job.waitForCompletion(true);

        // A job that did not succeed throws, so the table location and metadata for this project
        // stay as they were.
        if (!job.isSuccessful()) {
            String text = String.format("fail to run profile to parquet job. [jobId='%s']", jobId);
            logger.warn(text);
            throw new BatchLoaderException(text);
        }
    }

    private void loadConfigAndClients() throws Exception {
        for (Integer projectId : projectIds) {
            // A project without a physical profile table is logged and skipped, and the remaining
            // projects still run.
            PhysicalTableBean physicalTableBean = metaClient.getProfilePhysicalTable(projectId);
            if (physicalTableBean == null) {
                logger.error("can not find profile table by id {}", projectId);
                continue;
            }

            // The table is created before the job runs, so a failed job leaves this new table in
            // Impala without any metadata swap.
            String newProfileTable = createProfileTable(projectId);
            Job job = newProfileJob(projectId, physicalTableBean.getTableName());
            runJob(job);
            // Runs only after runJob returns, which means the job succeeded and its output
            // directory exists.
            updateTableLocation(projectId, newProfileTable);

            writeRollbackScript(projectId, newProfileTable);
        }
    }

    /**
     * Points the new table at this run's job output directory. That directory must exist,
     * otherwise a RuntimeException stops the project. Permissions are opened, and the children are
     * listed only for the log.
     */
    private void updateTableLocation(int projectId, String newProfileTable) throws Exception {
        String profileBackupDir = String.format("%s/data/%d/profile_backup", EnvConfig.SA_HDFS_ROOT, projectId);
        String newOutputPath = String.format("%s/%d", profileBackupDir, startTime);
        if (!hdfsClient.exists(newOutputPath)) {
            throw new RuntimeException("new working directory nnot exists, logic error, newOutputPath=" + newOutputPath);
        }

        hdfsClient.chmod777(newOutputPath);

        List<String> childrenName = hdfsClient.listPath(newOutputPath);
        logger.info("outputDir={}, childrenNumber={}, childrenFiles={}",
                newOutputPath,
                childrenName.size(),
                Joiner.on(",").join(childrenName)
                );

        logger.info("begin set location of profile impala table.");
        SqlSnippet.setTableLocation(impalaClient, EnvConfig.IMPALA_DB_NAME, newProfileTable, newOutputPath);
        logger.info("finish set location profile impala table.");
    }

    /**
     * File.mkdir creates only the last path element, so a missing parent directory ends in an
     * IOException.
     */
    private void ensureDirExists(String dir) throws IOException {
        File f = new File(dir);
        if (!f.exists()) {
            logger.info("create dir: {}", dir);
            boolean mkSuccess = f.mkdir();
            if (!mkSuccess) {
                logger.error("create dir failed.");
                throw new IOException("failed to create dir.");
            }
        }
    }

    /**
     * Writes rollback_p<projectId>.sql, overwriting any earlier file, then deletes the old
     * table_define and physical_table_define rows and registers the new table. The script holds a
     * DELETE of the new table_define row and INSERTs that restore both old rows with their ids, so
     * running it reverses the swap.
     */
    private void writeRollbackScript(int projectId, String newProfileTable) throws Exception {
        ensureDirExists(ProfileToKudu.BACKUP_DIR);
        String rollbackScriptPath = String.format("%s/rollback_p%d.sql", ProfileToKudu.BACKUP_DIR, projectId);
        try (FileWriter out = new FileWriter(rollbackScriptPath)) {
            // backup table_define
            TableDao tableDao = new TableDao();
            // Fetches the first table_define row of type 1 for this project; its id links to the
            // physical table below.
            TableBean tableBean = tableDao.getTableByProjectAndTypeFirst(projectId, 1);

            // create_time is turned into seconds for FROM_UNIXTIME, e.g. a getTime() of 1500000 ms
            // becomes 1500; update_time is set to now() when the script runs.
            String insertTableDefineSql = String.format("INSERT INTO table_define(id, db, type, create_time, hdfs_path, table_name,"
                    + " comment, project_id, update_time)"
                    + " VALUES (%d, '%s', %d, FROM_UNIXTIME(%d), '%s', '%s', 'profile table', %d, now());\n"
                    , tableBean.getId(), tableBean.getDb(), tableBean.getType(), tableBean.getCreateTime().getTime() / 1000
                    , tableBean.getHdfsPath(), tableBean.getTableName(), tableBean.getProjectId()
                    );

            // backup wos table
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            List<PhysicalTableBean> physicalTableBeanList
                    = physicalTableDao.getPhysicalTablesOfLogicalTableId(tableBean.getId());
            // Exactly one physical table must belong to the logical table; otherwise the method
            // throws before any SQL is written or any row is deleted.
            if (physicalTableBeanList.size() != 1) {
                logger.error("failed to get profile physical table define, size={}", physicalTableBeanList.size());
                throw new Exception("failed to get profile physical table define");
            }

            PhysicalTableBean physicalTableBean = physicalTableBeanList.get(0);
            // Restores the original id and WOS fields, but create_time becomes the time the script
            // runs, and hdfs_path comes from the logical table row.
            String insertPhysicalTableSql = String.format("INSERT INTO physical_table_define(id, db, table_name, table_format,"
                            + " kudu_table_name, hdfs_path, create_time, logical_table_id, wos_status, ingest_refcnt)"
                            + " VALUES(%d, '%s', '%s', '%s', '%s', '%s', now(), %d, '%s', %d);\n",
                    physicalTableBean.getId(), physicalTableBean.getDb(), physicalTableBean.getTableName()
                    , physicalTableBean.getTableFormat(), physicalTableBean.getKuduTableName(), tableBean.getHdfsPath()
                    ,physicalTableBean.getLogicalTableId(), physicalTableBean.getWosStatus()
                    , physicalTableBean.getIngestRefcnt()
                    );

            // The DELETE comes first in the script, so the new row is gone before the old row is
            // inserted again.
            String deleteNewAddTableSql = String.format("DELETE FROM table_define WHERE project_id=%d AND type=1"
                    + " AND table_name='%s';%n", projectId, newProfileTable);
            out.write(deleteNewAddTableSql + insertTableDefineSql);
            out.write(insertPhysicalTableSql);
            out.flush();

            logger.info("Start to delete profile wos table define: {}", physicalTableBean);
            // The script is written and flushed before the deletes.
            physicalTableDao.deletePhysicalTableById(physicalTableBean.getId());

            logger.info("Start to delete profile view define: {}", tableBean);
            // Removes every type 1 table_define row of the project, which clears the way for the
            // single new row.
            tableDao.deleteTableByProjectAndType(projectId, 1);

            // add new table define
            String profileBackupDir = String.format("%s/data/%d/profile_backup", EnvConfig.SA_HDFS_ROOT, projectId);
            // hdfs_path is the backup parent directory, not the startTime subdirectory that the
            // Impala table location points to.
            TableBean newUserTableBean = new TableBean();

            newUserTableBean.setProjectId(projectId);
            newUserTableBean.setType(1);
            newUserTableBean.setDb(EnvConfig.IMPALA_DB_NAME);
            newUserTableBean.setTableName(newProfileTable);
            newUserTableBean.setHdfsPath(profileBackupDir);
            newUserTableBean.setComment("profile table");

            Integer logicalId = metaClient.writeTableDefineCluster(newUserTableBean);

            // A null id means the new definition was not stored; the SQLException reaches run and
            // gives -2, with the old rows already deleted and the rollback script on disk.
            if (null == logicalId) {
                throw new SQLException("fail to write physical table define meta, logicalId=" + logicalId);
            }
        }
    }

    /**
     * Returns -1 when init fails, -2 when any project fails and 0 otherwise; finish is called on
     * every one of these paths.
     */
    @Override
    public int run(String[] args) throws Exception {
        try {
            init();
        } catch (Exception e) {
            logger.error("ProfileToKudu init failed.", e);
            finish();
            return -1;
        }

        try {
            loadConfigAndClients();
            logger.info("run profile to parquet successfully.");
        } catch (Exception e) {
            logger.error("ProfileToParquet run failed.", e);
            finish();
            return -2;
        }

        finish();
        return 0;
    }
}
