package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * Moves every file found in src into dest. A name that already exists in dest is renamed, so the
 * existing file is not overwritten.
 */
public class HdfsMoveFilesInDir extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(HdfsMoveFilesInDir.class);

    private static List<ArgDefinitionBase> argDefinitionBaseList = new ArrayList<>();

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws IOException {
        ArgParser parser = new ArgParser(this.getArgDefinitionBaseList(), args);
        String src = parser.getAsString(0);
        String dest = parser.getAsString(1);

        moveFilesInDir(context.getHdfsClient(), src, dest);
    }

    /**
     * Both listings are taken once, before any move. Files that appear in either directory after
     * this point are not seen.
     */
    private void moveFilesInDir(HDFSClient client, String src, String dest) throws IOException {
        Set<String> destFiles = client.listFileNamesInPath(dest).stream().collect(Collectors.toSet());
        Set<String> srcSet = client.listFileNamesInPath(src).stream().collect(Collectors.toSet());

        logger.info("destFiles=[{}]", Joiner.on(", ").join(destFiles));
        logger.info("srcFiles=[{}]", Joiner.on(", ").join(srcSet));


        for (String srcFile : srcSet) {
            String finalFile = srcFile;
            // On a name clash the file gets a random UUID suffix, e.g. "part-0" becomes
            // "part-0_<uuid>". The file already in dest is kept.
            if (destFiles.contains(srcFile)) {
                finalFile = String.format("%s_%s", srcFile, UUID.randomUUID().toString());
            }
            client.moveFile(Paths.get(src, srcFile).toString(), Paths.get(dest, finalFile).toString());

            // This keeps destFiles in line with what dest now holds as files arrive.
            destFiles.add(finalFile);
        }
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR_STR;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_move_files_in_dir";
    }
}
