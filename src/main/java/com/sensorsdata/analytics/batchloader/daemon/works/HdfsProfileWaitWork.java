/*
 * Polls HDFS for new kafka-consumer profile output directories for a project and reports finished
 * once a scan finds any. Calls are throttled through lastCheckTime: doCheckFinish does no scan
 * until more than the configured wait seconds have passed since the last due check, and it never
 * scans on a simplified cluster. For each path found it logs the path and warns when the
 * profile_manifest entry beneath it is absent, but it still reports finished. Any scan or HDFS
 * error is logged, starts the shutdown phase and returns false.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.utils.KafkaConsumerOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于同步方式模式（非去中心化集群） 在此模式下 通过检测当前路径下是否有新kafka-consumer-output-xx-profile来判断
 * kafka-consumer是否写好profile
 */
public class HdfsProfileWaitWork extends WorkBase {

    private static final Logger logger = LoggerFactory.getLogger(HdfsProfileWaitWork.class);

    private final HDFSClient hdfsClient = new HDFSClient();
    /**
     * Set at construction, so the first scan waits a full interval after the work object is
     * created; it is advanced only when a check becomes due.
     */
    private Date lastCheckTime = new Date();

    public HdfsProfileWaitWork(int projectId) throws IOException {
        super(projectId);
    }

    @Override
    public void doLaunch() {
    }

    @Override
    public boolean doCheckFinish() {
        if (!isCheckDue()) {
            return false;
        }
        String errMsg = "check kafka consumer output profile file path failed.";

        try {
            Map<String, String> pathToChecks = new KafkaConsumerOutputScanner(hdfsClient)
                    .scanKafkaConsumerOutputProfile(getProjectId());
            // An empty map means no new output yet, so the work stays unfinished until a later due
            // check.
            if (pathToChecks.isEmpty()) {
                return false;
            }

            for (Map.Entry<String, String> pathEntry : pathToChecks.entrySet()) {
                logger.info("New KafkaConsumer profile output path: {}", pathEntry.getValue());
                String manifestPath = Paths.get(pathEntry.getValue(), "profile_manifest").toString();
                if (!hdfsClient.exists(manifestPath)) {
                    logger.warn("profile manifest not exist: {}", manifestPath);
                }

            }

        } catch (Exception e) {
            logger.error(errMsg, e);
            Terminator.beginShutdownPhase(errMsg, e);
            return false;
        }
        return true;
    }

    private boolean isCheckDue() {
        // 去中心化集群不需要check
        if (LoaderDaemon.instance.getGlobalConfigInfo().getSimplifiedCluster()) {
            return false;
        }

        Date now = new Date();
        long between = DateTimeUtil.getDateDiff(lastCheckTime, now, TimeUnit.SECONDS);
        // The difference must strictly exceed the limit: with a limit of 60, a difference of 60 is
        // not due and 61 is.
        if (between > LoaderDaemon.instance.getBatchLoaderConfigInfo().getHdfsProfileWaitTimeSec()) {
            lastCheckTime = now;
            return true;
        }
        return false;
    }

}
