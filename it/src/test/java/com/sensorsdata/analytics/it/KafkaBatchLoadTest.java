package com.sensorsdata.analytics.it;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** KafkaConsumerLauncher in batch mode: Kafka messages → the KafkaConsumer-batch job → files and progress. */
public class KafkaBatchLoadTest {
    @Test
    public void batchRunWritesEventsProfilesManifestsAndProgress() throws Exception {
        String run = Loading.batchRun();
        FileSystem fs = FileSystem.get(new Configuration());
        assertTrue(fs.exists(new Path(run, "_SUCCESS")));
        assertTrue(fs.exists(new Path(run, "PENDING")));
        List<String> files = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        RemoteIterator<LocatedFileStatus> it = fs.listFiles(new Path(run, "data/" + Loading.PROJECT_ID), true);
        while (it.hasNext()) {
            Path file = it.next().getPath();
            String relative = file.toUri().getPath().substring(new Path(run).toUri().getPath().length() + 1);
            files.add(relative);
            if (!relative.contains("/event/")) {
                text.append(new String(IOUtils.toByteArray(fs.open(file)), StandardCharsets.UTF_8));
            }
        }
        String eventDir = "data/1/event/\\d+/\\d+/";
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.matches(eventDir + "[^.][^/]*")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.matches(eventDir + "\\.index\\..*")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("data/1/profile/")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("data/1/event_manifest/")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("data/1/profile_manifest/")));
        assertTrue(text.toString(), text.toString().contains("\"name\":\"Alice\""));
        // the three events of project 1 are written; the message of project 99 is counted, not loaded
        int written = 0;
        for (String line : text.toString().split("\n")) {
            if (line.contains("\"record_count_map\"") && !line.contains("{PROFILE}")) {
                written += Integer.parseInt(line.replaceAll(".*?\"write\":(\\d+).*", "$1"));
            }
        }
        assertEquals(Loading.BATCH_EVENTS, written);
        assertEquals(1, Loading.lastJob().getCounters().findCounter("PROJECT", "PROJECT_99_DELETED").getValue());
        // the progress rows reach the end of every partition
        long ends = 0;
        try (Connection c = DriverManager.getConnection(TestEnv.get().getMysqlUrl(), "loader", "loader");
             ResultSet rs = c.createStatement().executeQuery("SELECT p.end_offset FROM batch_loader_kafka_progress p"
                     + " WHERE p.process_partition = (SELECT MAX(q.process_partition) FROM batch_loader_kafka_progress q"
                     + " WHERE q.kafka_partition_id = p.kafka_partition_id)")) {
            while (rs.next()) {
                ends += rs.getLong(1);
            }
        }
        assertEquals(Loading.BATCH_MESSAGES, ends);
    }
}
