/*
 * Loads pending output into the project's ROS table in numbered batches. First come the merged
 * files swapped in from the table's ".merged" directory, then Kafka consumer event outputs, then
 * HDFS importer outputs, and each batch is handed to OutputHandlerImpl. One batch index runs
 * across all three sources and rises by one per handler call. All work happens in doLaunch,
 * doCheckFinish reports done immediately, and any exception starts the shutdown phase.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.utils.HDFSImporterOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.KafkaConsumerOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.OutputHandlerImpl;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventMergedFilesSwapper;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectRosLoadWork extends ReSetterWorkBase {
    private static final Logger logger = LoggerFactory.getLogger(DirectRosLoadWork.class);

    private final HDFSClient hdfsClient;
    private final BatchLoaderConfigInfo batchLoaderConfigInfo;
    private final OutputHandlerImpl outputHandler;

    public DirectRosLoadWork(Integer projectId, BatchLoaderJob job) throws Exception {
        super(projectId);
        this.hdfsClient = job.getHdfsClient();
        this.batchLoaderConfigInfo = job.getBatchLoaderConfigInfo();
        // The handler is initialised in the constructor, so an init failure makes construction
        // throw before doLaunch can run.
        this.outputHandler = new OutputHandlerImpl(projectId, job);
        this.outputHandler.init();
    }

    @Override
    public void doLaunch() {
        try {
            String rosTableHdfsPath = outputHandler.getRosTableHdfsPath();

            EventMergedFilesSwapper eventMergedFilesSwapper = new EventMergedFilesSwapper();
            String mergedHdfsPath = Paths.get(rosTableHdfsPath, ".merged").toString();
            // The swapped paths come back as a raw Set, are passed to the handler unchanged and
            // are only logged as JSON at debug level.
            Set mergedPaths = eventMergedFilesSwapper.swapMergedFiles(mergedHdfsPath, rosTableHdfsPath);
            logger.debug("needSwappedPaths={}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(mergedPaths));
            // The scanners return sorted lists, and takeNextBatch removes paths from the front, so
            // batches follow that sorted order.
            List<String> kafkaConsumerOutputEventPaths = new KafkaConsumerOutputScanner(hdfsClient)
                    .getSortedKafkaConsumerOutputEventPaths(this.getProjectId());
            List<String> hdfsImporterOutputPaths = new HDFSImporterOutputScanner(hdfsClient)
                    .getSortedHdfsImporterOutputPaths(this.getProjectId());

            int batchIndex = 0;
            // All merged paths go as a single batch with index 0, however many there are. The
            // Kafka batches then continue from 1, or from 0 when nothing was merged.
            if (!mergedPaths.isEmpty()) {
                outputHandler.handleEventMergerOutput(mergedPaths, batchIndex++);
            }
            while(!kafkaConsumerOutputEventPaths.isEmpty()) {
                List<String> paths = takeNextBatch(kafkaConsumerOutputEventPaths);
                outputHandler.handleKafkaConsumerOutputEvent(paths, batchIndex++);
            }
            while(!hdfsImporterOutputPaths.isEmpty()) {
                List<String> paths = takeNextBatch(hdfsImporterOutputPaths);
                outputHandler.handleHdfsImporterOutput(paths, batchIndex++);
            }
        } catch (Exception e) {
            logger.error("fail to direct ros load", e);
            Terminator.beginShutdownPhase("fail to direct ros load", e);
        }
    }

    /**
     * Removes up to the configured count of paths from the front of the caller's list, so the list
     * must be mutable. For example, with a count of 2 and 5 paths, successive calls yield 2, 2 and
     * 1 paths, and the list ends empty.
     */
    private List<String> takeNextBatch(List<String> paths) {
        int directRosLoadSourcePathNumPerBatch =
                batchLoaderConfigInfo.getDirectRosLoadSourcePathNumPerBatch();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < directRosLoadSourcePathNumPerBatch && !paths.isEmpty(); i++) {
            result.add(paths.remove(0));
        }
        return result;
    }

    @Override
    public boolean doCheckFinish() {
        return true;
    }
}
