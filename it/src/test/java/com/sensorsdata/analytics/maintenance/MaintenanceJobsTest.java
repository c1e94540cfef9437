package com.sensorsdata.analytics.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.batchloader.daemon.works.DirectRosLoadWork;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.parquetinputformat.EventDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.utils.HashUtil;
import com.sensorsdata.analytics.common.utils.PartitionUtil;
import com.sensorsdata.analytics.it.TestEnv;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;
import com.sensorsdata.analytics.maintenance.utils.DataPatchFileReaderUtil;
import com.sensorsdata.analytics.maintenance.utils.SingleJobRunner;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.Upsert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The maintenance jobs as their README commands start them (child JVMs), on Parquet data the project's writer puts
 * into the bootstrapped ROS table; the daemon's direct ROS load (DirectRosLoadWork, built as the daemon builds it)
 * then publishes what the jobs staged under .merged.
 */
public class MaintenanceJobsTest {
    private static final int DAY = 19000;
    private static final String PROJECT = "default";

    private static LocalEnv env;
    private static Loader loader;
    private static int projectId;
    private static PhysicalTableBean ros;
    private static FileSystem fs;

    /** The daemon's configuration and clients (BatchLoaderJob.init) without its threads or its licence gate. */
    static class Loader extends LoaderDaemon {
        Loader(SingleJobRunner job) {
            setConf(job.getConf());
            globalConfigInfo = job.getGlobalConfigInfo();
            batchLoaderConfigInfo = job.getBatchLoaderConfigInfo();
            kuduConfigInfo = job.getKuduConfigInfo();
            metaClient = job.getMetaClient();
            impalaClient = job.getImpalaClient();
            hdfsClient = job.getHdfsClient();
        }
    }

    @BeforeClass
    public static void bootstrapProject() throws Exception {
        env = TestEnv.get();
        SingleJobRunner job = new SingleJobRunner();
        job.setConf(new Configuration());
        job.init();
        loader = new Loader(job);
        LoaderDaemon.instance = loader;
        SharedImpalaClient.init(job.getImpalaConfigInfo());
        FunctionRegister.initAll();
        new ProjectManager().checkAndInitProjectStorage(loader.getImpalaClient(), TableMeta.create());
        projectId = (Integer) query("SELECT id FROM project WHERE name = ?", PROJECT).get(0).get("id");
        ros = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "PARQUET", null, 0);
        sql("INSERT INTO event_define (name, project_id, bucket_id) VALUES ('Buy', ?, 0), ('View', ?, 0), ('Pay', ?, 1)",
                projectId, projectId, projectId);
        fs = FileSystem.get(loader.getJobConf());
    }

    @Test
    public void eventMergerMergesSmallFilesOfAPartition() throws Exception {
        int day = DAY;
        for (int file = 0; file < 6; file++) {
            writeEvents(day, 0, "f" + file, "Buy", file * 10L, 3);
        }
        assertEquals(0, runJob(SingleJobRunner.class, "merger", "event_merger"));
        publish();
        assertEquals(1, dataFiles(day, 0).size());
        assertEquals(18, readEvents(day, 0).size());
    }

    @Test
    public void eventDistincterDeletesOneEventAndReportsAMissingStartDate() throws Exception {
        int day = DAY + 1;
        writeEvents(day, 0, "a", "Buy", 1, 4);
        writeEvents(day, 0, "b", "View", 100, 4);
        assertEquals(-1, runJob(SingleJobRunner.class, "distincter-bad", "event_distincter", "--end_date", "2022-01-09"));
        assertTrue(log("distincter-bad").contains("未指定开始日期"));

        assertEquals(0, runJob(SingleJobRunner.class, "distincter", "event_distincter", "--start_date", "2022-01-09",
                "--end_date", "2022-01-09", "--delete_events", "View"));
        publish();
        List<EventData> left = readEvents(day, 0);
        assertEquals(4, left.size());
        left.forEach(e -> assertEquals("Buy", e.getEvent()));
    }

    @Test
    public void scheduledRunRecordsEachJobAndCompletesTheOneTimeConf() throws Exception {
        int day = DAY + 2;
        writeEvents(day, 1, "p", "Pay", 1, 2);
        sql("INSERT INTO maintenance_job_conf (name, type, priority, parameters) VALUES ('event_distincter', 1, 5, ?)",
                "{\"params\":[\"--start_date\",\"2022-01-10\",\"--end_date\",\"2022-01-10\",\"--delete_events\",\"Pay\"]}");
        assertEquals(0, runJob(MaintenanceMain.class, "scheduled"));
        Map<String, Object> record = query("SELECT r.status, r.progress, c.status AS conf_status FROM maintenance_job_record r"
                + " JOIN maintenance_job_conf c ON c.id = r.job_conf_id WHERE c.name = 'event_distincter'").get(0);
        assertEquals("SUCCESS", record.get("status"));
        assertEquals("COMPLETED", record.get("conf_status"));
        publish();
        assertEquals(0, readEvents(day, 1).size());
    }

    @Test
    public void deviceIdRemappingPatchesTheDeviceUsersEventsAndThePatchFilePrints() throws Exception {
        int day = DAY + 3;
        long deviceUser = HashUtil.userIdHash("dev-b");
        writeEvents(day, 0, "r", "Buy", deviceUser, 1);
        PhysicalTableBean profiles = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "KUDU", null, 1);
        // The columns the schema change work (#5) gives the two internal profile properties.
        String deviceColumn = "p_device_id_list";
        for (String[] c : new String[][] {{"$device_id_list", deviceColumn, "STRING"}, {"$is_deleted", "p_is_deleted", "BIGINT"}}) {
            sql("UPDATE property_column c JOIN property_define d ON c.property_define_id = d.id SET c.column_name = ?"
                    + " WHERE d.project_id = ? AND d.name = ?", c[1], projectId, c[0]);
            loader.getImpalaClient().loaderExecuteSqlList(Collections.singletonList(String.format(
                    "ALTER TABLE %s.%s ADD COLUMNS (%s %s)", profiles.getDb(), profiles.getTableName(), c[1], c[2])));
        }
        try (KuduClient kudu = new KuduClient.KuduClientBuilder(loader.getKuduConfigInfo().getMasterAddress()).build()) {
            KuduTable table = kudu.openTable(profiles.getKuduTableName());
            KuduSession session = kudu.newSession();
            for (Object[] p : new Object[][] {{1000L, "dev-a", "login-1", "dev-a\ndev-b"}, {deviceUser, "dev-b", "", null}}) {
                Upsert upsert = table.newUpsert();
                upsert.getRow().addLong("id", (Long) p[0]);
                upsert.getRow().addLong("_offset", 1L);
                upsert.getRow().addString("first_id", (String) p[1]);
                upsert.getRow().addString("second_id", (String) p[2]);
                if (p[3] != null) {
                    upsert.getRow().addString(deviceColumn, (String) p[3]);
                }
                OperationResponse response = session.apply(upsert);
                assertFalse(String.valueOf(response.getRowError()), response.hasRowError());
            }
            session.close();
        }

        assertEquals(0, runJob(SingleJobRunner.class, "remapping", "device_id_remapping", "--project", PROJECT,
                "--start_date", "2022-01-11", "--end_date", "2022-01-11"));
        publish();
        String patch = ".patch." + dataFiles(day, 0).get(0);
        RowGroupDataPatch data = DataPatchFileUtil.readFromFile(
                new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, 0), patch), loader.getJobConf());
        assertEquals(1000L, data.getUser_remapping_list().get(0).getRemapping_user_id());

        File local = new File("target/it-env/" + patch);
        fs.copyToLocalFile(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, 0), patch),
                new Path(local.getAbsolutePath()));
        assertEquals(0, runJob(DataPatchFileReaderUtil.class, "patch-reader", "a", "b", local.getAbsolutePath()));
        assertTrue(log("patch-reader").contains("remapping_user_id:1000"));
    }

    /** count events named like the file, users from firstUser on, sorted as the ROS files are; partition added. */
    static void writeEvents(int day, int bucket, String name, String event, long firstUser, int count) throws Exception {
        Configuration conf = new Configuration(loader.getJobConf());
        MetaFacadeManager.getInstance().storeInConf(conf, loader.getMetaClient(), loader.getImpalaClient(), projectId);
        MetaFacadeManager.getInstance().initFromConf(conf);
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        MapContextImpl<Object, Object, Object, Object> context = new MapContextImpl<>(conf, new TaskAttemptID(), null,
                null, null, new TaskAttemptContextImpl.DummyReporter(), null);
        WriterContext writerContext = new WriterContext();
        writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(bucket));
        writerContext.setMapReduceContext(context);
        writerContext.setMetaFacade(metaFacade);
        String dir = PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, bucket);
        Path file = new Path(dir, name);
        EventDataParquetWriter writer = new EventDataParquetWriter(file, writerContext);
        UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
        Map<String, RowGroupIndex> indexes = new HashMap<>();
        writer.setOnClose(() -> {
            indexes.put(file.toString(), writer.createRowGroupIndex(userIdRangeIndex));
            return null;
        });
        List<Long> users = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            users.add(firstUser + i);
        }
        users.sort((a, b) -> a % 64 != b % 64 ? Long.compare(a % 64, b % 64) : Long.compare(a, b));
        for (long user : users) {
            EventData e = new EventData(projectId, user, "d" + user, "track", event, day * 86400000L + 3600000L, 0);
            e.setOffset(user);
            e.setProperties(Collections.emptyMap());
            writer.write(e);
            userIdRangeIndex.addUserId(user);
        }
        writer.close();
        IndexUtil.createIndexFiles(indexes, context);
        loader.getImpalaClient().loaderExecuteSqlList(Collections.singletonList(String.format(
                "ALTER TABLE %s.%s ADD IF NOT EXISTS PARTITION (day=%d, event_bucket=%d) LOCATION '%s'",
                ros.getDb(), ros.getTableName(), day, bucket, dir)));
        sql("INSERT INTO table_partition (table_id, day, event_bucket, update_time, row_count) VALUES (?, ?, ?, NOW(), ?)"
                + " ON DUPLICATE KEY UPDATE row_count = row_count + VALUES(row_count), update_time = NOW()",
                ros.getLogicalTableId(), day, bucket, count);
    }

    /** The daemon's direct ROS load, which swaps the .merged results in. */
    static void publish() throws Exception {
        new DirectRosLoadWork(projectId, loader).doLaunch();
    }

    static List<String> dataFiles(int day, int bucket) throws Exception {
        List<String> names = new ArrayList<>();
        for (FileStatus f : fs.listStatus(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, bucket)))) {
            if (f.isFile() && !f.getPath().getName().startsWith(".")) {
                names.add(f.getPath().getName());
            }
        }
        return names;
    }

    static List<EventData> readEvents(int day, int bucket) throws Exception {
        Configuration conf = new Configuration(loader.getJobConf());
        MetaFacadeManager.getInstance().storeInConf(conf, loader.getMetaClient(), loader.getImpalaClient(), projectId);
        conf.setInt("CURRENT_PROJECT_ID", projectId);
        MapContextImpl<Object, Object, Object, Object> context = new MapContextImpl<>(conf, new TaskAttemptID(), null,
                null, null, new TaskAttemptContextImpl.DummyReporter(), null);
        List<EventData> events = new ArrayList<>();
        for (String name : dataFiles(day, bucket)) {
            Path file = new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, bucket), name);
            FileSplit split = new FileSplit(file, 0, fs.getFileStatus(file).getLen(), null);
            try (RecordReader<Void, EventData> reader = new EventDataParquetInputFormat().createRecordReader(split, context)) {
                reader.initialize(split, context);
                while (reader.nextKeyValue()) {
                    events.add(reader.getCurrentValue());
                }
            }
        }
        return events;
    }

    /** The program's main in a child JVM on this JVM's classpath, with the scheduler's environment. */
    static int runJob(Class<?> main, String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens")) {
                cmd.add(arg);
            }
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        Collections.addAll(cmd, args);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile(name));
        pb.environment().put("SENSORS_ANALYTICS_HOME", env.getSaHome().getAbsolutePath());
        pb.environment().put("SCHEDULER_JOB_RECORD_ID", "7");
        if (main == MaintenanceMain.class) {
            pb.environment().put("SCHEDULER_BASE_TIME", "2022-01-10 12:00:00");
        }
        Process p = pb.start();
        assertTrue(name, p.waitFor(600, TimeUnit.SECONDS));
        int exit = p.exitValue();
        return exit > 127 ? exit - 256 : exit;
    }

    static File logFile(String name) {
        return new File("target/it-env/logs/" + name + ".log");
    }

    static String log(String name) throws Exception {
        return new String(Files.readAllBytes(logFile(name).toPath()), StandardCharsets.UTF_8);
    }

    static void sql(String sql, Object... args) throws Exception {
        try (Connection c = MetaConnectionPool.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            st.executeUpdate();
        }
    }

    static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = MetaConnectionPool.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
