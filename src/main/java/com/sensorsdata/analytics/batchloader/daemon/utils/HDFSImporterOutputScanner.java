/*
 * Finds importer output directories whose event data for one project is ready but not yet loaded.
 * It returns their data paths ordered by the numeric id in each directory name.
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

public class HDFSImporterOutputScanner {
    String basePath = BatchLoaderConstants.RUNTIME_HDFS_IMPORTER;
    private HDFSClient hdfsClient;

    public HDFSImporterOutputScanner(HDFSClient hdfsClient) {
        this.hdfsClient = hdfsClient;
    }

    /**
     * Maps the number after the first "-" in each importer output directory name to that
     * directory's data/<projectId> path. An output counts only if it has _SUCCESS and an event
     * directory but no event_load_done flag.
     */
    public Map<Integer, String> scanHDFSImporterOutputEvent(int projectId) throws Exception {
        Map<Integer, String> pathIDMap = new HashMap<>();
        // The base directory is created with open permissions on first use, so the listing below
        // has a path to read.
        if (!hdfsClient.exists(basePath)) {
            hdfsClient.mkdirIfNotExist(this.basePath, 3);
            hdfsClient.chmod777(this.basePath);
        }
        List<String> paths = hdfsClient.listDirectoriesInPath(this.basePath);
        for (String path : paths) {
            String path_all = Paths.get(path, "data", String.valueOf(projectId)).toString();
            String success_flag = Paths.get(path, "_SUCCESS").toString();
            String event_path = Paths.get(path_all, "event").toString();
            String load_done_flag = Paths.get(path_all, "event_load_done").toString();

            // Ready means the job wrote _SUCCESS and produced data/<projectId>/event, and no
            // event_load_done flag marks it as loaded.
            if (hdfsClient.exists(success_flag)  && hdfsClient.exists(event_path) && !hdfsClient.exists(load_done_flag)) {
                // The key is the second "-"-separated part of the last path segment, so "job-17-x"
                // maps to 17. A name without "-" or with a non-numeric part throws. If two
                // directories share an id, only the later one is kept.
                pathIDMap.put(Integer.parseInt(Paths.get(path).getName(Paths.get(path).getNameCount() - 1).toString().split("-")[1]), path_all);
            }
        }
        return pathIDMap;
    }

    public List<String> getSortedHdfsImporterOutputPaths(int projectId) throws Exception {
        Map<Integer, String> pathIDMap = scanHDFSImporterOutputEvent(projectId);
        List<Integer> sortedKeys = new ArrayList<>(pathIDMap.keySet());
        // Ids are sorted numerically in ascending order, e.g. 3, 17, 120, not in string order.
        Collections.sort(sortedKeys);

        List<String> sortedPaths = new ArrayList<>();
        for (int key: sortedKeys) {
            sortedPaths.add(pathIDMap.get(key));
        }
        return sortedPaths;
    }
}
