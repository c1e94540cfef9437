/*
 * Takes a single argument holding a list of HDFS file paths and walks it in order. For each path
 * it writes a debug log and asks the context's client to create the file empty when it is absent.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates each listed file as an empty file unless it already exists, so repeating the step leaves
 * existing content untouched. forceExec is not consulted.
 */
public class HdfsTouchEmptyFilesBatch extends OpFunction{
    private static final Logger logger = LoggerFactory.getLogger(HdfsTouchEmptyFilesBatch.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        List<String> files = parser.getAsStringList(0);

        for (String file : files) {
            logger.debug("touch empty file, file={}", file);
            // An exception from the client for one path stops the loop, so paths later in the list
            // are not reached. Files created before it stay.
            context.getHdfsClient().touchEmptyFileIfNotExists(file, 3);
        }
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        // exec reads argument 0 as a string list, which matches the single list entry declared
        // here.
        return ArgDef.ARG_LIST_STRLIST;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_touch_empty_files_batch";
    }
}
