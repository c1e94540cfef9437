/*
 * Transaction op that reads one directory path and hands it, with the HDFS client held by the
 * FunctionContext, to a fresh HdfsUtil for the snapshot removal; the op itself keeps no state
 * between calls.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.batchloader.utils.HdfsUtil;

import java.util.List;

/**
 * Recursively removes snapshots under the directory in argument 0, using HdfsUtil. forceExec is not
 * consulted.
 */
public class HdfsGetRidOfSnapshot extends OpFunction {
    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        // The parser is built from the same list that getArgDefinitionBaseList returns, so
        // argument 0 is read as the single string that list declares.
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        String dir = parser.getAsString(0);
        new HdfsUtil().getRidOfSnapshotsRecursive(context.getHdfsClient(), dir);
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_get_rid_of_snapshot";
    }
}
