/*
 * Classifies each session directory directly under the Kafka consumer runtime path by which HDFS
 * marker paths exist, and returns the sessions that match a wanted status for a data type.
 * getSessionPathsByStatus lists the sessions and calls getSessionStatus on each one.
 * getSessionStatus works through an ordered chain of checks: _temporary means WRITING; a missing
 * data directory means EMPTY; a missing _SUCCESS or PENDING means UNKNOWN. Otherwise each data
 * child's manifest and done markers decide between WRITING, LOAD_DONE and FULL. Expired sessions
 * are WRITING sessions whose modification time is older than the configured number of days.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerOutputPathParser {
    /**
     * UNKNOWN is never requested by any public method here, so sessions in that state are never
     * returned.
     */
    private enum SessionStatus {
        WRITING,
        FULL,
        LOAD_DONE,
        EMPTY,
        UNKNOWN
    }

    /**
     * The public methods here only request PROFILE or BOTH.
     */
    private enum DataType {
        EVENT,
        PROFILE,
        BOTH
    }

    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerOutputPathParser.class);

    private final HDFSClient hdfsClient;
    private final String basePath;

    public KafkaConsumerOutputPathParser(HDFSClient hdfsClient) {
        this.hdfsClient = hdfsClient;
        this.basePath = BatchLoaderConstants.RUNTIME_KAFKA_CONSUMER;
    }

    /**
     * 获取仍需加载 profile 的 session paths
     *
     * @return pending deal path set
     * @throws IOException path exception
     */
    public Set<String> getNeedLoadProfileSessionPaths() throws IOException {
        // With PROFILE only profile subdirectories are inspected, so the state of a session's
        // event data does not affect this result.
        return getSessionPathsByStatus(DataType.PROFILE, SessionStatus.FULL);
    }

    /**
     * 获取仍需删除的 paths
     * @return 已经 load done 的地址
     */
    public Set<String> getLoadDoneSessionPaths() throws IOException {
        return getSessionPathsByStatus(DataType.BOTH, SessionStatus.LOAD_DONE);
    }

    public Set<String> getEmptySessionPaths() throws IOException {
        return getSessionPathsByStatus(DataType.BOTH, SessionStatus.EMPTY);
    }


    public Set<String> getExpiredSessionPaths() throws IOException {
        // Reads the LoaderDaemon.instance singleton, which must be initialized before this call.
        long lifetimeInDay = LoaderDaemon.instance.getBatchLoaderConfigInfo().getSessionExpiredTime();
        // The arithmetic runs in long. Example: 3 days gives 3 × 86400000 = 259200000 ms.
        final long expiredMilliseconds = lifetimeInDay * 24 * 60 * 60 * 1000;
        long now = System.currentTimeMillis();

        return getSessionPathsByStatus(DataType.BOTH, SessionStatus.WRITING)
                .stream()
                .filter(path -> {
                    try {
                        long modifyTime = hdfsClient.getModifyTime(path);
                        // Uses <=, so a session exactly at the cutoff counts as expired; a session
                        // whose modification time cannot be read is excluded.
                        return modifyTime <= now - expiredMilliseconds;
                    } catch (IOException e) {
                        logger.warn("Hdfs client getModifyTime exception, path: {}", path, e);
                        return false;
                    }
                })
                .collect(Collectors.toSet());
    }

    private Set<String> getSessionPathsByStatus(DataType dataType, SessionStatus status) throws IOException {
        Set<String> sessionPaths = new TreeSet<>();
        // A missing base path yields an empty set rather than an error.
        if (!hdfsClient.exists(basePath)) {
            return sessionPaths;
        }
        // session path
        List<String> pathList = hdfsClient.listDirectoriesInPath(basePath);
        for (String path : pathList) {
            // The status is recomputed on every call, so each session costs several existence
            // checks per query.
            if (status == getSessionStatus(path, dataType)) {
                sessionPaths.add(path);
            }
        }
        return sessionPaths;
    }

    private SessionStatus getSessionStatus(String sessionPath, DataType dataType) throws IOException {
        if (!hdfsClient.exists(sessionPath)) {
            logger.warn("Non-exists session path, so return unknown. path: {}", sessionPath);
            return SessionStatus.UNKNOWN;
        }

        // _temporary is checked first, so in-progress output wins over every other marker.
        if (hasChildPath(sessionPath, "_temporary")) {
            logger.info("temporary path exists, so return writing. path: {}", sessionPath);
            return SessionStatus.WRITING;
        }

        // data path
        String path = Paths.get(sessionPath, "data").toString();
        if (!hdfsClient.exists(path)) {
            logger.info("Empty session path: {}", sessionPath);
            return SessionStatus.EMPTY;
        }

        // check _SUCCESS
        if (!hasChildPath(sessionPath, "_SUCCESS")) {
            logger.warn("Other unconsidered case, so return unknown. path: {}", sessionPath);
            return SessionStatus.UNKNOWN;
        }

        // check PENDING
        if (!hasChildPath(sessionPath, "PENDING")) {
            logger.warn("Other unconsidered case, so return unknown. path: {}", sessionPath);
            return SessionStatus.UNKNOWN;
        }

        // Starts as true, so if data has no children, or none of them holds the requested type's
        // directory, the session counts as LOAD_DONE.
        boolean loadDone = true;
        List<String> childPathList = hdfsClient.listDirectoriesInPath(path);
        for (String childPath : childPathList) {
            if ((dataType == DataType.EVENT || dataType == DataType.BOTH)
                    && this.hasChildPath(childPath, "event")) {
                // A child that has data but no manifest returns WRITING at once, and the remaining
                // children are not checked.
                if (!hasChildPath(childPath, "event_manifest")) {
                    logger.info("Event manifest not exists, but data/event path exists, so return writing, path: {}", sessionPath);
                    return SessionStatus.WRITING;
                }
                // Example with BOTH: one child has event, event_manifest and event_load_done, plus
                // profile and profile_manifest but no profile_processor_done; loadDone becomes
                // false and the session is FULL.
                loadDone &= this.hasChildPath(childPath, "event_load_done");
            }

            if ((dataType == DataType.PROFILE || dataType == DataType.BOTH)
                    && this.hasChildPath(childPath, "profile")) {
                if (!hasChildPath(childPath, "profile_manifest")) {
                    logger.info("Profile manifest not exists, but data/profile path exists, so return writing, path: {}", sessionPath);
                    return SessionStatus.WRITING;
                }
                loadDone &= this.hasChildPath(childPath, "profile_processor_done");
            }
        }

        if (loadDone) {
            logger.info("Load done session path, need to remove. path: {}", sessionPath);
            return SessionStatus.LOAD_DONE;
        }
        logger.info("Unload session path, need to handle. path: {}", sessionPath);
        return SessionStatus.FULL;
    }

    private boolean hasChildPath(String parentPath, String childName) throws IOException {
        String path = Paths.get(parentPath, childName).toString();
        return hdfsClient.exists(path);
    }

}
