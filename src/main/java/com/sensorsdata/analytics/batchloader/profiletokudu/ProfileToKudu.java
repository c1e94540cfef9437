/*
 * Copies each project's profile table from its Parquet location into Kudu with a map-only
 * MapReduce job, then switches the table metadata over. init loads the project ids and builds the
 * StorageInitializer. runJob then builds the job through loadConfigAndClients, whose
 * collectProfileTables call resolves each project's table location and fills the path-to-project
 * map that the mappers read from the job configuration. Only after the job succeeds does
 * writeRollbackScripts replace each project's old table define with a view define plus a Kudu
 * physical table, writing SQL that undoes these changes. run returns -1 if init fails, -2 if the
 * job fails and 0 on success, calling finish in every case.
 */
package com.sensorsdata.analytics.batchloader.profiletokudu;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.daemon.client.SqlSnippet;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.StorageInitializer;
import com.sensorsdata.analytics.batchloader.parquetinputformat.ProfileDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.utils.ParquetReaderCalculator;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileToKudu extends BatchLoaderJob {
    private static final Logger logger = LoggerFactory.getLogger(ProfileToKudu.class);
    /**
     * Configuration key for the Kudu master address; ProfileToKuduMapper reads its value back with
     * this same constant.
     */
    static final String KUDU_MASTER_ADDR = "KUDU_MASTER_ADDR";
    public static final String BACKUP_DIR = SensorsAnalyticsUtils.getSAHome() + "/batch_loader/backup";

    private String kuduMasterAddr;
    /**
     * Filled once in init and walked twice, by collectProfileTables and by writeRollbackScripts,
     * so both passes see the same set of projects.
     */
    private Set<Integer> projectIds = new HashSet<>();
    private StorageInitializer storageInitializer;

    /**
     * Private, so within this class the only instance is the one main hands to ToolRunner.
     */
    private ProfileToKudu() {
    }

    public static void main(String[] args) throws Exception {
        int exitCode = ToolRunner.run(new ProfileToKudu(), args);
        System.exit(exitCode);
    }

    @Override
    public void init() throws Exception {
        super.init();

        logger.info("init from zookeeper finish.");

        projectIds.addAll(metaClient.getProjectIds());
        // collectProfileTables calls storageInitializer for every project, so init must complete
        // before runJob.
        storageInitializer = new StorageInitializer(metaClient, impalaClient,
                batchLoaderConfigInfo, kuduConfigInfo, globalConfigInfo);
    }

    private Job loadConfigAndClients() throws Exception {
        Configuration conf = this.getJobConf();
        SensorsAnalyticsUtils.setPropertiesToHadoopJobConf(conf);

        Map<String, Integer> inputPathToProjectId = new HashMap<>();
        // Besides filling the map, this assigns kuduMasterAddr, which is put into the
        // configuration further down; it stays unset if no project has a profile table.
        collectProfileTables(inputPathToProjectId);
        // Largest single file length across all input directories, used to size task memory; for
        // example, files of 200 MB and 900 MB give 900 MB.
        long maxSplitSize = 0;
        for (String inputPath : inputPathToProjectId.keySet()) {
            List<FileStatus> fileStatuses = hdfsClient.listFile(inputPath);
            for (FileStatus fs : fileStatuses) {
                if (fs.getLen() > maxSplitSize) {
                    maxSplitSize = fs.getLen();
                }
            }
        }
        int processMemoryMb = ParquetReaderCalculator
                .getMaxMemoryMb(maxSplitSize, batchLoaderConfigInfo.getEventMergerMaxMemoryMb().intValue());
        setJobMemory(conf, processMemoryMb, batchLoaderConfigInfo.getProfileProcessorReducerMaxMemoryMb());
        // 6,000,000 ms, so a task may go 100 minutes without reporting progress before it is
        // killed.
        conf.set("mapreduce.task.timeout", "6000000");
        conf.setLong("mapreduce.input.fileinputformat.split.maxsize", batchLoaderConfigInfo.getTextFileSplitMaxSize());

        // Serialized as JSON so that each mapper can map its split's path back to a project id.
        conf.set("INPUT_PATH_TO_PROJECT_ID", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(inputPathToProjectId));
        conf.set(KUDU_MASTER_ADDR, kuduMasterAddr);

        Job job = Job.getInstance(conf);
        String jobName = String.format("ProfileToKudu-%d", System.currentTimeMillis());
        job.setJobName(jobName);
        job.setJarByClass(ProfileToKudu.class);
        job.setMapperClass(ProfileToKuduMapper.class);
        job.setMapOutputKeyClass(NullWritable.class);
        job.setMapOutputValueClass(NullWritable.class);
        job.setInputFormatClass(ProfileDataParquetInputFormat.class);
        // MultipleInputs wraps each split in a TaggedInputSplit, which is why the mapper unwraps
        // the split by reflection to find its path.
        inputPathToProjectId.keySet().forEach(inputPath -> MultipleInputs.addInputPath(job,
                new Path(inputPath), ProfileDataParquetInputFormat.class, ProfileToKuduMapper.class));
        // Map-only: the mapper writes straight to Kudu, and NullOutputFormat produces no output
        // files.
        job.setNumReduceTasks(0);
        job.setOutputFormatClass(NullOutputFormat.class);

        KerberosUtils.setHadoopConfWithKuduAccess(kuduConfigInfo.getMasterAddress(), job);

        return job;
    }

    /**
     * Takes the first type-1 table of each project; a project without one is logged and skipped,
     * so it gets no input path. If two projects report the same location, the later one overwrites
     * the earlier in the map.
     */
    private void collectProfileTables(Map<String, Integer> inputPathToProjectId) throws Exception {
        for (Integer projectId : projectIds) {
            TableDao tableDao = new TableDao();
            TableBean tableBean = tableDao.getTableByProjectAndTypeFirst(projectId, 1);
            if (tableBean == null) {
                logger.error("can not find profile table by id {}", projectId);
                continue;
            }
            String location = SqlSnippet.getTableLocation(impalaClient, tableBean.getDb(), tableBean.getTableName());
            logger.info("table location for project {}, is {}", projectId, location);
            inputPathToProjectId.put(location, projectId);
            // The same value is assigned on every iteration; it is assigned only when at least one
            // project has a table.
            kuduMasterAddr = kuduConfigInfo.getMasterAddress();
            storageInitializer.initTableByType(projectId, 1, true, false);
        }
    }

    private void runJob() throws Exception {
        Job job = loadConfigAndClients();
        // Submitted first, then waited on, so the job id and tracking URL are logged before the
        // call blocks.
        job.submit();
        String jobID = job.getJobID().toString();
        logger.info("Submit hadoop job {}, trackingURL: {}", jobID, job.getTrackingURL());
        job.waitForCompletion(true);

        if (!job.isSuccessful()) {
            String msg = String.format("fail to run profile to kudu job. [jobId='%s']", jobID);
            logger.warn(msg);
            throw new BatchLoaderException(msg);
        }

        // Metadata is changed only after the job succeeds; a failed job throws above and leaves
        // every table define untouched.
        writeRollbackScripts();
    }

    /**
     * mkdir creates only the last path component, so the parent directory must already exist; any
     * existing path with this name is accepted as it is.
     */
    private void createDir(String dirPath) throws IOException {
        File file = new File(dirPath);
        if (!file.exists()) {
            logger.info("create dir: {}", dirPath);
            if (!file.mkdir()) {
                logger.error("create dir failed.");
                throw new IOException("failed to create dir.");
            }
        }
    }

    /**
     * FileWriter truncates both files on each run. For each project, rollback_mysql.sql receives
     * statements that delete the new define rows and reinsert the old one, and rollback_impala.sql
     * receives statements that drop the new view and table.
     */
    private void writeRollbackScripts() throws Exception {
        createDir(BACKUP_DIR);

        try (FileWriter writer = new FileWriter(BACKUP_DIR + "/rollback_mysql.sql");
             FileWriter writer1 = new FileWriter(BACKUP_DIR + "/rollback_impala.sql")
        ) {
            for (Integer projectId : projectIds) {
                TableDao tableDao = new TableDao();
                TableBean tableBean = tableDao.getTableByProjectAndTypeFirst(projectId, 1);
                if (tableBean == null) {
                    logger.error("can not find profile table by id {}", projectId);
                    continue;
                }

                // The restoring INSERT is built before the row is deleted, from the old bean; the
                // create time goes from milliseconds to seconds for FROM_UNIXTIME, for example
                // 1,500,000,000,000 ms becomes 1,500,000,000.
                String insertTableDefine = String.format("INSERT INTO table_define(id, db, type," +
                                " create_time, hdfs_path, table_name, comment, project_id, update_time)" +
                                " VALUES (%d, '%s', %d, FROM_UNIXTIME(%d), '%s', '%s', 'profile table', %d, now());\n",
                        tableBean.getId(), tableBean.getDb(), tableBean.getType(),
                        tableBean.getCreateTime().getTime() / 1000, tableBean.getHdfsPath(),
                        tableBean.getTableName(), tableBean.getProjectId());

                logger.info("Start to delete profile table define: {}", tableBean);
                // From here on the old define is gone, so every failure path below first writes
                // insertTableDefine to let the script restore it.
                tableDao.deleteTableByProjectAndType(projectId, 1);
                String profileViewName = TableInitializer.decideTableName("profile_view", projectId, new HashSet<>());
                TableBean viewBean = new TableBean();
                viewBean.setProjectId(projectId);
                viewBean.setType(1);
                viewBean.setDb(EnvConfig.IMPALA_DB_NAME);
                viewBean.setTableName(profileViewName);
                viewBean.setHdfsPath("");
                viewBean.setComment("profile view");
                Integer logicId;
                try {
                    // On an exception, the restoring INSERT is written and the exception
                    // propagates, which ends the loop for the remaining projects.
                    logicId = this.metaClient.writeTableDefineCluster(viewBean);
                } catch (Exception e) {
                    writer.write(insertTableDefine);
                    throw e;
                }

                // Stops with only the restoring INSERT written for this project, since the DELETE
                // statements need the new id.
                if (null == logicId) {
                    writer.write(insertTableDefine);
                    throw new SQLException(new StringBuilder().append("fail to write physical table define meta, logicalId=").append(logicId).toString());
                }

                // These lines end with %n, the platform line separator, while the INSERT built
                // above ends with a literal \n.
                String deleteTableDefine = String.format("DELETE FROM table_define WHERE id=%d;%n", logicId);
                String deletePhysicalTableDefine =
                        String.format("DELETE FROM physical_table_define WHERE logical_table_id=%d;%n", logicId);
                // The DELETEs come before the INSERT, so running the script removes the new rows
                // before the old row with its original id is put back.
                writer.write(deleteTableDefine + deletePhysicalTableDefine + insertTableDefine);
                String profileWosTableName = TableInitializer.decideTableName("profile_wos", projectId, new HashSet<>());

                String kuduTableFullName = TableInitializer.normalizeKuduTableName(
                        kuduConfigInfo.getTableNamespace(), "::", EnvConfig.IMPALA_DB_NAME, ".", profileWosTableName);

                PhysicalTableBean physicalTableBean = new PhysicalTableBean();
                physicalTableBean.setDb(EnvConfig.IMPALA_DB_NAME);
                physicalTableBean.setTableName(profileWosTableName);
                physicalTableBean.setTableFormat("KUDU");
                physicalTableBean.setKuduTableName(kuduTableFullName);
                physicalTableBean.setHdfsPath(null);
                physicalTableBean.setLogicalTableId(logicId);
                // The new Kudu physical table is registered as INGESTING with an ingest reference
                // count of 0.
                physicalTableBean.setWosStatus("INGESTING");
                physicalTableBean.setIngestRefcnt(0);
                // If this throws, rollback_mysql.sql already holds this project's statements, but
                // rollback_impala.sql does not yet have its DROP lines.
                this.metaClient.writePhysicalTableDefineCluster(physicalTableBean);

                String deleteView = String.format("DROP VIEW IF EXISTS %s;%n", profileViewName);
                String deleteTable = String.format("DROP TABLE IF EXISTS %s;%n", profileWosTableName);
                writer1.write(deleteView + deleteTable);
            }
        }
    }

    /**
     * Each exit path calls finish before returning, including the two failure paths.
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
            logger.info("begin to run profile to kudu job.");
            runJob();
            logger.info("run profile to kudu job successfully.");
        } catch (Exception e) {
            logger.error("ProfileToKudu run failed.", e);
            finish();
            return -2;
        }

        finish();
        return 0;
    }
}
