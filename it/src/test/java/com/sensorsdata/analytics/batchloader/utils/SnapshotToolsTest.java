/*
 * Exercises the HDFS snapshot tools on the test environment's HDFS: deleting every snapshot below
 * a root and disallowing, keeping only the newest snapshot per directory, deleting a directory
 * that has snapshots, and the service check that allows snapshots on a fixed directory. Each test
 * builds its directories under ROOT with snapshottable, calls the tool's main in this JVM for the
 * working case, and runs the failing case through failsInChildJvm because that path ends in
 * System.exit and would end the test JVM.
 */
package com.sensorsdata.analytics.batchloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotServiceCheckTool;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.it.TestEnv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HDFS snapshot tools through their mains on the test environment (snapshots disallowed through DFSAdmin).
 * A main that ends in System.exit runs in a child JVM.
 */
public class SnapshotToolsTest {
    /**
     * Every directory the tests create lives below this root, so names of different tests do not
     * collide.
     */
    private static final String ROOT = "/snapshot_tools";
    private static DistributedFileSystem fs;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.get();
        // The default file system must be HDFS for the snapshot calls.
        fs = (DistributedFileSystem) FileSystem.get(new Configuration());
    }

    @Test
    public void getRidOfSnapshotToolDeletesAllSnapshotsAndDisallows() throws Exception {
        // Two snapshottable directories at different depths, one with two snapshots, and a plain
        // directory that must survive.
        Path a = snapshottable(ROOT + "/rid/a", "s1", "s2");
        Path c = snapshottable(ROOT + "/rid/b/c", "s3");
        fs.mkdirs(new Path(ROOT + "/rid/b/d"));

        GetRidOfSnapshotTool.main(new String[] {ROOT + "/rid"});

        // HdfsUtil joined to the config: the disallow through DFSAdmin really disallows.
        for (Path dir : new Path[] {a, c}) {
            assertFalse(fs.getFileStatus(dir).isSnapshotEnabled());
            assertFalse(fs.exists(new Path(dir, ".snapshot")));
        }
        assertTrue(fs.exists(new Path(ROOT + "/rid/b/d")));

        // A path HDFS refuses fails the tool.
        assertTrue(failsInChildJvm(GetRidOfSnapshotTool.class, "x:y")
                .contains("fail to get rid of snapshots recursively"));
    }

    @Test
    public void removeTooOldSnapshotToolKeepsTheNewest() throws Exception {
        // Names are a timestamp and two numbers; h keeps 20260102000000-0-2 over the older day,
        // and j, whose names share a timestamp, keeps 20260103000000-1-4.
        Path h = snapshottable(ROOT + "/old/h", "initial", "20260102000000-0-2", "20260101000000-0-1");
        Path j = snapshottable(ROOT + "/old/i/j", "20260103000000-1-4", "20260103000000-0-3");

        RemoveTooOldSnapshotTool.main(new String[] {ROOT + "/old"});

        assertEquals(Arrays.asList("20260102000000-0-2"), snapshots(h));
        assertEquals(Arrays.asList("20260103000000-1-4"), snapshots(j));
        // The newest snapshot stays, so the directory stays snapshottable.
        assertTrue(fs.getFileStatus(h).isSnapshotEnabled());

        // A snapshot name without a timestamp fails the tool.
        Path k = snapshottable(ROOT + "/bad/k", "20260105000000-0-5", "only-0-1");
        assertTrue(failsInChildJvm(RemoveTooOldSnapshotTool.class, ROOT + "/bad").contains("bad directory name"));
        // Both of k's snapshots are still there after the failure.
        assertEquals(2, snapshots(k).size());
    }

    @Test
    public void hdfsUtilDeletesADirectoryWithSnapshots() throws Exception {
        snapshottable(ROOT + "/del/b/c", "s1");
        fs.create(new Path(ROOT + "/del/b/c/f")).close();

        HdfsUtil.main(new String[] {ROOT + "/del/b"});

        assertFalse(fs.exists(new Path(ROOT + "/del/b")));
        // Only the named directory goes, not its parent.
        assertTrue(fs.exists(new Path(ROOT + "/del")));
        assertTrue(failsInChildJvm(HdfsUtil.class, "x:y").contains("fail to delete directory"));
    }

    @Test
    public void allowSnapshotServiceCheckToolAllowsTheTestDirectory() throws Exception {
        // The directory under the SA HDFS root that the tool works on; both calls must leave it
        // snapshottable.
        Path testDir = new Path(EnvConfig.SA_HDFS_ROOT + "/runtime/test_snapshot_dir");
        AllowSnapshotServiceCheckTool.main(new String[0]);
        assertTrue(fs.getFileStatus(testDir).isSnapshotEnabled());
        // Again: disallowed, then allowed.
        AllowSnapshotServiceCheckTool.main(new String[0]);
        assertTrue(fs.getFileStatus(testDir).isSnapshotEnabled());

        // The service path without any URL is refused before a request is sent.
        String config = TestEnv.editConfig("batch_loader", json -> "{\"allowSnapshotUseService\":true}");
        try {
            AllowSnapshotServiceCheckTool.main(new String[0]);
            throw new AssertionError("no URL accepted");
        } catch (IOException e) {
            assertEquals("No valid allowSnapshotServiceUrl.", e.getMessage());
        } finally {
            TestEnv.editConfig("batch_loader", json -> config);
        }
    }

    /**
     * Creates the directory, allows snapshots on it and takes the named snapshots in the given
     * order.
     */
    private static Path snapshottable(String dir, String... snapshots) throws IOException {
        Path path = new Path(dir);
        fs.mkdirs(path);
        fs.allowSnapshot(path);
        for (String name : snapshots) {
            fs.createSnapshot(path, name);
        }
        return path;
    }

    private static List<String> snapshots(Path dir) throws IOException {
        List<String> names = new ArrayList<>();
        // Snapshot names come from listing the directory's .snapshot entries.
        for (FileStatus status : fs.listStatus(new Path(dir, ".snapshot"))) {
            names.add(status.getPath().getName());
        }
        return names;
    }

    /** The tool's main in a child JVM, which must exit with -1; its output. */
    private static String failsInChildJvm(Class<?> main, String... args) throws Exception {
        // One log per tool class under target/it-env/logs, overwritten by the next failing run of
        // the same tool.
        File log = new File("target/it-env/logs/" + main.getSimpleName() + ".log");
        Process process = TestEnv.program(main, args).redirectOutput(log).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        // An exit status of -1 shows as 255 on the process.
        assertEquals(255, process.exitValue());
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
}
