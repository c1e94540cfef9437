/*
 * Finds Kafka consumer run directories under a fixed HDFS base path whose output for one project
 * is ready but not yet handled, with separate scans for event data and profile data. Each scan
 * creates the base directory with mode 777 when it is missing, lists the directory's
 * subdirectories, and tests marker files in each one. Results are keyed by the last path segment
 * of the run directory. The sorted and earliest helpers order those keys as strings, so they
 * return the oldest run first only when directory names sort in time order.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerOutputScanner {

    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerOutputScanner.class);

    /**
     * The only per-instance state besides the constant base path; every scan and helper goes
     * through this client.
     */
    private HDFSClient hdfsClient;

    private String basePath = BatchLoaderConstants.RUNTIME_KAFKA_CONSUMER;

    public KafkaConsumerOutputScanner(HDFSClient hdfsClient) {
        this.hdfsClient = hdfsClient;
    }

    /**
     * Maps run directory name to that run's data/<projectId> path. A run is included only if it
     * has both _SUCCESS and PENDING, has an event file for this project, and lacks
     * event_load_done. Returns an empty map when nothing matches.
     */
    public Map<String, String> scanKafkaConsumerOutputEvent(int projectId) throws Exception {
        Map<String, String> toProcess = new HashMap<String, String>();

        // Creating the base directory first means a fresh cluster is listed as an existing, empty
        // directory.
        if (!hdfsClient.exists(basePath)) {
            hdfsClient.mkdirIfNotExist(basePath, 3);
            hdfsClient.chmod777(basePath);
        }
        List<String> dirPaths = hdfsClient.listDirectoriesInPath(basePath);
        for (String dirPath : dirPaths) {
            // For a run directory "x/r1" and projectId 5, this gives "x/r1/data/5"; the event file
            // and its done marker are looked up inside it.
            String eventDataDirPath = Paths.get(dirPath, "data", String.valueOf(projectId)).toString();
            String successFlagPath = Paths.get(dirPath, "_SUCCESS").toString();
            String pendingFlagPath = Paths.get(dirPath, "PENDING").toString();
            String eventPath = Paths.get(eventDataDirPath, "event").toString();
            String eventDonePath = Paths.get(eventDataDirPath, "event_load_done").toString();

            // A run that lacks any marker is skipped quietly and is reconsidered on the next scan,
            // so a run is picked up once both flags and the event file appear. It drops out once
            // event_load_done exists.
            if (hdfsClient.exists(successFlagPath) && hdfsClient.exists(pendingFlagPath) &&
                    hdfsClient.exists(eventPath) &&
                    !hdfsClient.exists(eventDonePath)) {
                // The key is the final name element, so "/a/b/r7" is stored as "r7".
                toProcess.put(Paths.get(dirPath).getName(Paths.get(dirPath).getNameCount() - 1).toString(),
                        eventDataDirPath);
            }
        }
        return toProcess;
    }

    /**
     * Returns the event data paths in ascending string order of their run directory names, or an
     * empty list when nothing is pending. The order is lexicographic, so "10" comes before "9".
     */
    public List<String> getSortedKafkaConsumerOutputEventPaths(int projectId)  throws Exception {
        Map<String, String> data = scanKafkaConsumerOutputEvent(projectId);
        List<String> timestamps = new ArrayList<>(data.keySet());
        Collections.sort(timestamps);

        List<String> result = new ArrayList<>();
        for (String ts : timestamps) {
            result.add(data.get(ts));
        }
        return result;
    }

    /**
     * Same rules as the event scan, but checks for a profile file and a profile_processor_done
     * marker.
     */
    public Map<String, String> scanKafkaConsumerOutputProfile(int projectId) throws Exception {
        Map<String, String> toProcess = new HashMap<String, String>();

        if (!hdfsClient.exists(basePath)) {
            hdfsClient.mkdirIfNotExist(basePath, 3);
            hdfsClient.chmod777(basePath);
        }
        List<String> dirPaths = hdfsClient.listDirectoriesInPath(basePath);
        for (String dirPath : dirPaths) {
            String profileDataDirPath = Paths.get(dirPath, "data", String.valueOf(projectId)).toString();
            String successFlagPath = Paths.get(dirPath, "_SUCCESS").toString();
            String pendingFlagPath = Paths.get(dirPath, "PENDING").toString();
            String profilePath = Paths.get(profileDataDirPath, "profile").toString();
            String profileDonePath = Paths.get(profileDataDirPath, "profile_processor_done").toString();

            if (hdfsClient.exists(successFlagPath) && hdfsClient.exists(pendingFlagPath) &&
                    hdfsClient.exists(profilePath) &&
                    !hdfsClient.exists(profileDonePath)) {
                toProcess.put(Paths.get(dirPath).getName(Paths.get(dirPath).getNameCount() - 1).toString(),
                        profileDataDirPath);
            }
        }
        return toProcess;
    }

    /**
     * Returns the path whose directory name is smallest in string order. It throws when no run is
     * pending for this project.
     */
    public String getFurthestKafkaConsumerOutputProfilePath(int projectId) throws Exception  {
        KafkaConsumerOutputScanner scanner = new KafkaConsumerOutputScanner(hdfsClient);

        Map<String, String> toProcess = scanner.scanKafkaConsumerOutputProfile(projectId);

        List<String> keys = new ArrayList<String>(toProcess.keySet());
        if (keys.isEmpty()) {
            logger.warn("No new kafka consumer file, maybe a bug");
            throw new Exception("No new kafka consumer file, maybe a bug");
        }
        // Linear minimum search over the keys, so the unordered HashMap key set does not affect
        // the result. For example, keys "r3", "r1" and "r2" yield "r1".
        String key = keys.get(0);
        for (int i = 1; i < keys.size(); i++) {
            if (key.compareTo(keys.get(i)) > 0) {
                key = keys.get(i);
            }
        }
        return toProcess.get(key);
    }
}
