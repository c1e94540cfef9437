/*
 * Moves the files of several source directories into their paired destination directories, one
 * pair at a time in list order. For each pair it lists both directories once, then moves each
 * source file by name. Any name already taken in the destination gets a random suffix, so nothing
 * there is replaced. The destination name set grows as files arrive, which keeps the clash check
 * current within the pair.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class HdfsMoveFilesInDirBatch extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(HdfsMoveFilesInDirBatch.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws IOException {
        ArgParser parser = new ArgParser(this.getArgDefinitionBaseList(), args);
        List<ImmutablePair<String, String>> srcDestList = parser.getAsStringPairList(0);

        // 批量执行 HdfsMoveFilesInDir 的逻辑.
        for (ImmutablePair<String, String> pair : srcDestList) {
            String src = pair.getLeft();
            String dest = pair.getRight();
            // The same client serves every pair. An IOException from any listing or move ends the
            // batch, and pairs already moved stay where they are.
            moveFilesBetweenDirs(context.getHdfsClient(), src, dest);
        }
    }

    /**
     * The desc parameter is the destination directory. Paths are joined with Paths.get, so src
     * "/a" and file "x" give "/a/x".
     */
    private void moveFilesBetweenDirs(HDFSClient client, String src, String desc) throws IOException {
        // The listings are copied into HashSets, so clash checks are constant time and destFiles
        // can grow as files are moved in.
        Set<String> destFiles = new HashSet<>(client.listFileNamesInPath(desc));
        Set<String> srcSet = new HashSet<>(client.listFileNamesInPath(src));

        String srcFiles = Joiner.on(", ").join(srcSet);
        String destFilesStr = Joiner.on(", ").join(destFiles);
        logger.debug("before, move file from src to desc. [srcDir='{}', destDir='{}', srcFile='{}', descFile='{}']",
                src, desc, srcFiles, destFilesStr);

        for (String srcFile : srcSet) {
            String finalFile = srcFile;
            if (destFiles.contains(srcFile)) {
                finalFile = String.format("%s_%s", srcFile, UUID.randomUUID().toString());
                logger.debug("src file is in dest dir. [srcFile='{}', newFileName='{}']", srcFile, finalFile);
            }
            client.moveFile(Paths.get(src, srcFile).toString(), Paths.get(desc, finalFile).toString());

            // The added name is counted in the descFileNum logged after the loop: for example, 3
            // files already in dest plus 2 moved in gives 5.
            destFiles.add(finalFile);
        }

        logger.debug("after, move file from src to desc. [descFileNum='{}']", destFiles.size());
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STRPAIRLIST;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_move_files_in_dir_batch";
    }
}
