/*
 * Polls whether the project has anything for a direct ROS load. It checks for partitions waiting
 * in the Parquet table's ".merged" directory, HDFS importer outputs and Kafka consumer outputs.
 * Checks happen at most once per configured interval and only while direct ROS load is enabled.
 * Along the way it raises alarms when the number of unloaded outputs reaches a threshold or when
 * an output's manifest is older than a configured age. doCheckFinish returns true once any source
 * has pending data, and doLaunch does nothing.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.utils.HDFSImporterOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.KafkaConsumerOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventMergedFilesSwapper;
import com.sensorsdata.analytics.common.client.Alarmer;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class DirectRosWaitWork extends WorkBase {
    private static final Logger logger = LoggerFactory.getLogger(DirectRosWaitWork.class);
    private final HDFSClient hdfsClient;
    /**
     * Start of the current wait interval. It is set at construction, so the first real check comes
     * only after a full interval, and it is reset only when a check becomes due.
     */
    private Date lastCheckTime;


    public DirectRosWaitWork(int projectId) {
        super(projectId);
        hdfsClient = new HDFSClient();
        lastCheckTime = new Date();
    }

    @Override
    public void doLaunch() {}

    @Override
    public boolean doCheckFinish() {
        // Between due checks the work simply reports not finished, without touching HDFS or the
        // database.
        if (!isCheckDue()) {
            return false;
        }
        // Default message for the catch block; it is replaced by a specific one when the Parquet
        // table count is wrong.
        String errMsg = "check event merger output file path failed.";
        try {
            BatchLoaderConfigInfo batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();

            TableBean logicalTableBean = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);
            // No logical table yet is not an error; the work keeps polling.
            if (null == logicalTableBean) {
                return false;
            }
            List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesByIdAndFormat(
                    logicalTableBean.getId(), "PARQUET");
            // Exactly one Parquet physical table is required. Zero or several throws, and the
            // catch below turns that into shutdown with this message.
            if (physicalTables.size() != 1) {
                errMsg = String.format("Get parquet physical table by logicalTableId=%d, size=%d",
                        logicalTableBean.getId(), physicalTables.size());
                logger.error(errMsg);
                throw new Exception(errMsg);
            }
            PhysicalTableBean parquetPhysicalTable = physicalTables.get(0);

            EventMergedFilesSwapper eventMergedFilesSwapper = new EventMergedFilesSwapper();
            String mergedHdfsPath = Paths.get(parquetPhysicalTable.getHdfsPath(),
                    ".merged").toString();
            // This calls getNeedSwapPartitions instead of swapMergedFiles, so the check lists
            // pending partitions without making the swap call that DirectRosLoadWork makes.
            SortedSet<PartitionManifest> mergedPaths = eventMergedFilesSwapper.getNeedSwapPartitions(mergedHdfsPath);
            Map<Integer, String> importerPaths = new HDFSImporterOutputScanner(hdfsClient)
                    .scanHDFSImporterOutputEvent(getProjectId());
            Map<String, String> kafkaConsumerPaths = new KafkaConsumerOutputScanner(hdfsClient)
                    .scanKafkaConsumerOutputEvent(this.getProjectId());

            // check load event importer
            int hdfsImporterBatchDelayCount = batchLoaderConfigInfo.getLoadHdfsImporterDelayCount();
            // The threshold is inclusive: with a threshold of 10, exactly 10 unloaded importer
            // paths already alarm. The alarm repeats on every due check while the backlog lasts.
            if (importerPaths.size() >= hdfsImporterBatchDelayCount) {
                logger.warn("load hdfs importer paths delay count={}", hdfsImporterBatchDelayCount);
                Alarmer.warn("BATCH_LOADER LOAD HDFS DELAY!",
                        String.format("Unload HDFSImporter paths number is [%d]. Alarm threshold is [%d].",
                                importerPaths.size(), hdfsImporterBatchDelayCount));
            }
            // check load kafka consumer event
            int kafkaConsumerBatchDelayCount = batchLoaderConfigInfo.getLoadKafkaConsumerBatchDelayCount();
            if (kafkaConsumerPaths.size() >= kafkaConsumerBatchDelayCount) {
                logger.warn("load kafka consumer paths delay count={}", kafkaConsumerBatchDelayCount);
                Alarmer.warn("BATCH_LOADER LOAD KAFKA CONSUMER BATCH OUTPUT DELAY!",
                        String.format("Unload KafkaConsumer paths number is [%d]. Alarm threshold is [%d].",
                                kafkaConsumerPaths.size(), kafkaConsumerBatchDelayCount));
            }

            // Finished as soon as any of the three sources has something pending; the logging and
            // delay alarms below do not change that result.
            if (!mergedPaths.isEmpty() || !importerPaths.isEmpty() || !kafkaConsumerPaths.isEmpty()) {
                logger.info("Source hdfs path: {}", parquetPhysicalTable.getHdfsPath());
                for (PartitionManifest mergedPath : mergedPaths) {
                    logger.info("Merged partition need load: day={}, event_bucket={}", mergedPath.getDayId(), mergedPath.getEventBucketId());
                }
                for (Map.Entry<String, String> path : kafkaConsumerPaths.entrySet()) {
                    logger.info("New KafkaConsumer event output path: {}", path.getValue());
                    String manifestPath = Paths.get(path.getValue(), "event_manifest").toString();
                    // A missing Kafka manifest is only warned about here. The delay pass below
                    // checks it again through collectDelayedPath, which also skips missing
                    // manifests.
                    if (!hdfsClient.exists(manifestPath)) {
                        logger.warn("event manifest not exist: {}", manifestPath);
                    }
                }

                // One list collects delayed paths for both sources and is cleared between them, so
                // each alarm lists only its own source.
                List<String> delayPaths = new ArrayList<>();
                long loadHdfsImporterDelayTime = batchLoaderConfigInfo.getLoadHdfsImporterDelayTime();
                for (Map.Entry<Integer, String> path : importerPaths.entrySet()) {
                    logger.info("New HDFSImporter output path: {}", path.getValue());
                    // The importer manifest is found from the importer id key, not from the output
                    // path in the map value.
                    String manifestPath = getHdfsImporterManifestPath(path.getKey());
                    collectDelayedPath(manifestPath, loadHdfsImporterDelayTime, path.getValue(), delayPaths);
                }
                if (!delayPaths.isEmpty()) {
                    logger.warn("load hdfs importer delay paths=[{}]", Joiner.on(";").join(delayPaths));
                    Alarmer.warn("BATCH_LOADER LOAD HDFS DELAY!",
                            String.format("Load HDFSImporter paths delay %d minutes. Delay paths are:%n%s.",
                                    loadHdfsImporterDelayTime / 1000 / 60, Joiner.on("\n").join(delayPaths)));
                }
                delayPaths.clear();
                long loadKafkaConsumerBatchDelayTime = batchLoaderConfigInfo.getLoadKafkaConsumerBatchDelayTime();
                for (Map.Entry<String, String> path : kafkaConsumerPaths.entrySet()) {
                    logger.info("New KafkaConsumer output path: {}", path.getValue());
                    String manifestPath = Paths.get(path.getValue(), "event_manifest").toString();
                    collectDelayedPath(manifestPath, loadKafkaConsumerBatchDelayTime, path.getValue(), delayPaths);
                }
                if (!delayPaths.isEmpty()) {
                    logger.warn("load kafka consumer delay paths=[{}]", Joiner.on(";").join(delayPaths));
                    Alarmer.warn("BATCH_LOADER LOAD KAFKA CONSUMER BATCH OUTPUT DELAY!",
                            String.format("Load KafkaConsumer paths delay %d minutes. Delay paths are:%n%s.",
                                    loadKafkaConsumerBatchDelayTime / 1000 / 60, Joiner.on("\n").join(delayPaths)));
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error(errMsg, e);
            Terminator.beginShutdownPhase(errMsg, e);
            return false;
        }
    }

    /**
     * For importer id 7 the result is RUNTIME_HDFS_IMPORTER/HdfsImport-7/manifest.
     */
    private String getHdfsImporterManifestPath(Integer importerId) {
        // Manifest file path:
        // 1. importer runtime folder
        // 2. importer output folder
        // 3. manifest folder
        return Paths.get(BatchLoaderConstants.RUNTIME_HDFS_IMPORTER,
                String.format("HdfsImport-%d", importerId),
                "manifest"
        ).toString();
    }

    /**
     * Adds parentPath when the manifest's age is strictly greater than delayTime. A missing
     * manifest is warned about and never counted as delayed.
     */
    private void collectDelayedPath(String manifestPath, long delayTime, String parentPath, List<String> delayPaths)
            throws IOException {
        if (!hdfsClient.exists(manifestPath)) {
            logger.warn("manifest not exist: {}", manifestPath);
        } else {
            long lastModifiedTime = hdfsClient.getModifyTime(manifestPath);
            if (System.currentTimeMillis() - lastModifiedTime > delayTime) {
                delayPaths.add(parentPath);
            }
        }
    }

    /**
     * When direct ROS load is disabled, this returns false without resetting lastCheckTime. A
     * check therefore comes due right away after re-enabling if the interval has already passed.
     * The comparison is strict: with a wait of 60 s, an elapsed 60 s is not due and 61 s is.
     */
    private boolean isCheckDue() {
        Date now = new Date();
        long seconds = DateTimeUtil.getDateDiff(lastCheckTime, now, TimeUnit.SECONDS);

        boolean enableDirectRosLoad = LoaderDaemon.instance.getBatchLoaderConfigInfo().getEnableDirectRosLoad();
        if (!enableDirectRosLoad) {
            return false;
        }
        if (seconds <= LoaderDaemon.instance.getBatchLoaderConfigInfo().getDirectRosWaitTimeSec()) {
            return false;
        }
        else {
            lastCheckTime = now;
            return true;
        }
    }
}
