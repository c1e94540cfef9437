/*
 * Removes outdated HDFS snapshots under the project's event ROS table path, passing the batch
 * loader's configured snapshot reserve time in milliseconds. On a simplified cluster it marks
 * itself DONE and returns without doing any HDFS work. Failures inside the try block record FAIL
 * and are rethrown with the message text. Failures while reading the daemon config or creating the
 * meta client happen before that block and leave the phase unchanged.
 */
package com.sensorsdata.analytics.batchloader.daemon.task;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.utils.HdfsUtil;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSnapshotTask extends DeletionTask {
    private static final Logger logger = LoggerFactory.getLogger(DeleteSnapshotTask.class);

    public DeleteSnapshotTask(int projectId) {
        super(projectId);
    }

    @Override
    public void run() throws Exception {
        logger.info("start to delete snapshot for project: {}", projectId);
        // LoaderDaemon.instance is dereferenced outside the try, so it must be set before run() is
        // called.
        GlobalConfigInfo globalConfigInfo = LoaderDaemon.instance.getGlobalConfigInfo();
        BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();

        // A simplified cluster ends as DONE at once, so the caller sees success with only the
        // explanatory message.
        if (globalConfigInfo.getSimplifiedCluster()) {
            String message = "simplified cluster no need to do this task.";
            logger.warn(message);
            DeletionRequestManager.updatePhase(this, DELETION_PHASE.DONE);
            getMsgQ().add(message);
            return;
        }

        BatchLoaderMetaClient metaClient = new BatchLoaderMetaClient();

        try {
            PhysicalTableBean eventTable = metaClient.getEventRosTable(projectId);
            // A missing ROS table is thrown inside the try, so it ends in FAIL like any other
            // error.
            if (eventTable == null) {
                String errorMsg = String.format("failed to get event ros table by project id: %d", projectId);
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }
            HdfsUtil hdfsUtil = new HdfsUtil();
            HDFSClient hdfsClient = new HDFSClient();
            // Only the event table's HDFS path is processed, and the reserve value comes from the
            // batch loader config read above.
            hdfsUtil.removeAllOutdatedSnapshot(hdfsClient, eventTable.getHdfsPath(), batchLoaderConfigInfo.getHdfsSnapshotReservedMills());

            DeletionRequestManager.updatePhase(this, DELETION_PHASE.DONE);
            logger.info("finish to delete snapshot for project {}", projectId);
            getMsgQ().add(String.format(
                    "deletion finished successfully. task=%s.", this.toString()));
        } catch (Exception e) {
            logger.error("fail to do deletion, task={}", toString(), e);
            getMsgQ().add(String.format("fail to do deletion, task=%s, exception=%s", toString(), e.toString()));
            DeletionRequestManager.updatePhase(this, DELETION_PHASE.FAIL);
            String errorMsg = String.format("fail to do deletion, task=%s, exception=%s", toString(), e.toString());
            throw new Exception(errorMsg);
        }
    }

    @Override
    public String toString() {
        return "DeletionSnapshotTask{" +
                " projectId=" + projectId +
                ", phase=" + phase +
                '}';
    }
}
