/*
 * Moves the output of finished merge jobs into the event data directory on HDFS and reports which
 * partitions were swapped. swapMergedFiles walks mergeBaseDir/dayId/bucketId. Where a bucket has a
 * complete manifest and merged or patch data, it moves the old source files out into swap_files,
 * moves the new files in, applies the manifest's rename map, writes swap_done_flag and deletes the
 * bucket directory. getNeedSwapPartitions applies the same checks without moving anything.
 * renameFile does nothing when the source is gone or the target exists, so a second pass over a
 * half-swapped bucket skips finished moves.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMergedFilesSwapper {
    private static final Logger logger = LoggerFactory.getLogger(EventMergedFilesSwapper.class);

    /**
     * @param mergeBaseDir _event_merge目录
     * @param targetBaseDir 事件数据目标根目录
     */
    public SortedSet<PartitionManifest> swapMergedFiles(String mergeBaseDir, String targetBaseDir) throws Exception {
        // mergeBaseDir is created when missing, so a first run lists zero day directories instead
        // of failing.
        HDFSClient hdfsClient = new HDFSClient();
        //确保路径存在
        hdfsClient.mkdirIfNotExist(mergeBaseDir);

        //mergeBaseDir/dayId
        List<String> oneLevelSubDirs = hdfsClient.listDirectoriesInPath(mergeBaseDir, false);

        logger.debug("swap files already merged. [mergeBaseDir='{}', dayIdDirNum='{}']",
                mergeBaseDir, oneLevelSubDirs.size());

        // Sorted by PartitionManifest's own ordering; each entry carries day, bucket and row-count
        // delta.
        SortedSet<PartitionManifest> swapDonePartitions = new TreeSet<>();

        for (String dayIdPath : oneLevelSubDirs) {
            // 处理mergeBaseDir/dayId/eventBucketIdPaths
            List<String> bucketIdPaths = hdfsClient.listDirectoriesInPath(dayIdPath, false);
            for (String bucketIdPath: bucketIdPaths) {
                logger.info("bucketIdPath={}", bucketIdPath);
                //处理单个eventBucketId
                String manifestPath = Paths.get(bucketIdPath, "manifest").toString();
                // merged data
                String mergedDataPath = Paths.get(bucketIdPath, "data", "merged").toString();
                //patch data
                String patchDataPath = Paths.get(bucketIdPath, "data", "patch").toString();
                // 如果swap成功,路径为swap done flag路径
                String swapDoneFlagPath = Paths.get(bucketIdPath, "swap_done_flag").toString();
                String startFlagPath = Paths.get(bucketIdPath, "swap_start_flag").toString();
                //mv to
                String swapFilesPath = Paths.get(bucketIdPath, "swap_files").toString();

                // Read before any move, so a bucket that finished earlier skips the moves and goes
                // straight to the flag and cleanup.
                boolean swapDone = hdfsClient.exists(swapDoneFlagPath);

                // A bucket without a manifest is logged and left in place; it is neither deleted
                // nor reported.
                if (!hdfsClient.exists(manifestPath)) {
                    String errorMessage = String.format("manifest file missing, path=[%s]", manifestPath);
                    logger.error(errorMessage);
                } else {
                    //处理manifest文件
                    String manifestContent = hdfsClient.readWholeFile(manifestPath);
                    logger.info("manifestContent={}", manifestContent);

                    PartitionManifest manifest = Constants.DEFAULT_OBJECT_MAPPER
                            .readValue(manifestContent, PartitionManifest.class);

                    // An incomplete manifest also leaves the bucket directory untouched for a
                    // later run.
                    if (!manifest.isComplete()) {
                        logger.error("manifest is not complete, manifest={}, path={}", manifest.toString(), bucketIdPath);
                        continue;
                    }

                    // swap打开文件的目录
                    hdfsClient.mkdirIfNotExist(swapFilesPath);
                    //文件都在
                    if (!hdfsClient.exists(manifestPath) ||
                            (!hdfsClient.exists(mergedDataPath) && !hdfsClient.exists(patchDataPath))) {
                        // Either data folder alone is enough; the bucket is skipped and kept only
                        // when both merged and patch data are missing.
                        String notCompleteMessage = String.format("merged directory not complete merger job not complete, manifestPath=%s, mergedDataPath=%s", manifestPath, mergedDataPath);
                        logger.error(notCompleteMessage);
                        continue;
                    } else {


                        // When the done flag already exists the moves are skipped, but the flag is
                        // written again and the directory is deleted below, so the partition is
                        // still reported.
                        if (!swapDone) {

                            // swap_start_flag文件不存在，创建一个
                            if (!hdfsClient.exists(startFlagPath)) {
                                // Marks that moves may have begun; nothing in this class reads it
                                // back.
                                hdfsClient.touchEmptyFile(startFlagPath);
                            }

                            //1.move snappy数据文件
                            List<String> snappyFiles = new ArrayList<String>(manifest.getSourceFiles());
                            // Target partition path, e.g. targetBaseDir "/events", day 17000 and
                            // bucket 3 give "/events/17000/3".
                            String targetDir = Paths.get(targetBaseDir, String.valueOf(manifest.getDayId()), String.valueOf(manifest.getEventBucketId())).toString();
                            for (String snappyFile : snappyFiles) {
                                // Old source files are moved aside into swap_files, not deleted,
                                // and each one's .index. file moves with it; renameFile logs and
                                // skips any that is missing.
                                renameFileInDir(hdfsClient, targetDir, swapFilesPath, snappyFile);
                                renameFileInDir(hdfsClient, targetDir, swapFilesPath, ".index." + snappyFile);
                                String patchFile = ".patch." + snappyFile;
                                // Patch files are optional per source file, so existence is
                                // checked before moving.
                                if(hdfsClient.exists(Paths.get(targetDir, patchFile).toString()))
                                    renameFileInDir(hdfsClient, targetDir, swapFilesPath, patchFile);
                            }
                            //move merged文件
                            if (hdfsClient.exists(mergedDataPath)) {
                                // Merged files keep their names; one whose name already exists in
                                // targetDir is left in place by renameFile.
                                List<String> mergeFiles = hdfsClient.listFileNamesInPath(mergedDataPath);
                                for (String fileName : mergeFiles) {
                                    renameFile(hdfsClient,
                                            Paths.get(mergedDataPath, fileName).toString(),
                                            Paths.get(targetDir, fileName).toString());
                                }
                            }
                            //move patch文件
                            if (hdfsClient.exists(patchDataPath)) {
                                List<String> patchFiles = hdfsClient.listFileNamesInPath(patchDataPath);
                                for (String fileName : patchFiles) {
                                    // Only names starting with ".patch." are moved; anything else
                                    // stays in data/patch and goes away with the bucket directory.
                                    if (fileName.startsWith(".patch.")) {
                                        renameFile(hdfsClient,
                                                Paths.get(patchDataPath, fileName).toString(),
                                                Paths.get(targetDir, fileName).toString());
                                    } else {
                                        logger.warn("unknown patch data file: {}", fileName);
                                    }
                                }
                            }
                            //2.rename已经合并过的snappy文件
                            Map<String, String> renameFileMap = new HashMap<String, String>(manifest.getRenameFileMap());

                            // Each entry renames a source file and its .index. file in place from
                            // the key name to the value name, e.g. key "a" and value "b" turn "a"
                            // and ".index.a" into "b" and ".index.b"; the old ".patch.a" is moved
                            // into swap_files instead.
                            for (Map.Entry<String, String> renameEntry : renameFileMap.entrySet()) {
                                //1) snappy文件直接rename
                                renameFile(hdfsClient,
                                        Paths.get(targetDir, renameEntry.getKey()).toString(),
                                        Paths.get(targetDir, renameEntry.getValue()).toString());
                                //2) .index rename
                                renameFile(hdfsClient,
                                        Paths.get(targetDir, ".index." + renameEntry.getKey()).toString(),
                                        Paths.get(targetDir, ".index." + renameEntry.getValue()).toString());
                                //3) .patch rename
                                renameFile(hdfsClient,
                                        Paths.get(targetDir, ".patch." + renameEntry.getKey()).toString(),
                                        Paths.get(swapFilesPath, ".patch." + renameEntry.getKey()).toString());
                            }
                        }
                        //touch done flag
                        hdfsClient.touchEmptyFile(swapDoneFlagPath);

                    }

                    logger.info("delete directory, path={}", bucketIdPath);
                    // Deleting the bucket directory also removes the manifest and flags, so later
                    // passes no longer see this partition.
                    hdfsClient.deleteDirectoryForce(bucketIdPath);
                    // Reported after deletion, with day, bucket and row-count delta taken from the
                    // manifest.
                    swapDonePartitions.add(new PartitionManifest(
                            manifest.getDayId(),
                            manifest.getEventBucketId(),
                            manifest.getRowCountDelta()));
                    logger.info("done merge event files, task={}", manifest.toString());
                }

            }

        }

        return swapDonePartitions;
    }

    /**
     * Moves filename from dir to the same name under targetDir.
     */
    private void renameFileInDir(HDFSClient hdfsClient, String dir, String targetDir, String filename) throws IOException {
        renameFile(hdfsClient, Paths.get(dir, filename).toString(), Paths.get(targetDir, filename).toString());
    }

    private void renameFile(HDFSClient hdfsClient, String srcPath, String dstPath) throws IOException{
        // Both existence checks run before the rename; when the source is missing or the target
        // already exists, nothing moves and only an info line is logged, with no exception for
        // this case.
        boolean fromExists = hdfsClient.exists(srcPath), toExists = hdfsClient.exists(dstPath);
        if(fromExists && !toExists) {
            logger.info("rename file from={}, to={}", srcPath, dstPath);
            hdfsClient.rename(srcPath, dstPath);
        } else {
            logger.info("rename file failed, from={}, to={}, fromExists={}, toExists={}", srcPath, dstPath, fromExists, toExists);
        }
    }


    /**
     * Lists partitions that swapMergedFiles would still move: complete manifest, no
     * swap_done_flag, and merged or patch data present. Unlike swapMergedFiles it neither creates
     * mergeBaseDir nor writes or deletes anything, and it returns an empty set when mergeBaseDir
     * is absent.
     */
    public SortedSet<PartitionManifest> getNeedSwapPartitions(String mergeBaseDir) throws Exception {
        HDFSClient hdfsClient = new HDFSClient();

        SortedSet<PartitionManifest> needSwapPartitions = new TreeSet<>();

        if (!hdfsClient.exists(mergeBaseDir)) {
            return needSwapPartitions;
        }

        List<String> oneLevelSubDirs = hdfsClient.listDirectoriesInPath(mergeBaseDir, false);

        for (String dayIdPath : oneLevelSubDirs) {
            List<String> bucketIdPaths = hdfsClient.listDirectoriesInPath(dayIdPath, false);

            for (String bucketIdPath: bucketIdPaths) {
                //处理单个eventBucketId
                String manifestPath = Paths.get(bucketIdPath, "manifest").toString();
                String mergedDataPath = Paths.get(bucketIdPath, "data", "merged").toString();
                String patchDataPath = Paths.get(bucketIdPath, "data", "patch").toString();
                String swapDoneFlagPath = Paths.get(bucketIdPath, "swap_done_flag").toString();

                // A bucket with no manifest is not counted.
                if (!hdfsClient.exists(manifestPath)) {
                    //nothing to do...
                } else {
                    //处理manifest文件
                    String manifestContent = hdfsClient.readWholeFile(manifestPath);

                    PartitionManifest manifest = Constants.DEFAULT_OBJECT_MAPPER
                            .readValue(manifestContent, PartitionManifest.class);

                    // Incomplete manifests are logged and left out of the result.
                    if (!manifest.isComplete()) {
                        logger.error("manifest is not complete, manifest={}", manifest.toString());
                    } else {
                        if (!hdfsClient.exists(swapDoneFlagPath)
                                && (hdfsClient.exists(mergedDataPath) || hdfsClient.exists(patchDataPath))) {
                            needSwapPartitions.add(new PartitionManifest(
                                    manifest.getDayId(),
                                    manifest.getEventBucketId(),
                                    manifest.getRowCountDelta()));
                            logger.info("need swap merged done partition: {}", manifest.toString());
                        }
                    }
                }
            }

        }
        return needSwapPartitions;
    }

}
