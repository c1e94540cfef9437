/*
 * Thin adapter between the transaction argument list and the HDFS client. It parses two strings
 * and passes them straight through, with no existence check or renaming of its own.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;

import java.util.List;

/**
 * Moves src (argument 0) to dest (argument 1) with a single client call. forceExec is not consulted.
 */
public class HdfsMoveDir extends OpFunction {
    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(this.getArgDefinitionBaseList(), args);
        String src = parser.getAsString(0);
        String dest = parser.getAsString(1);

        // Unlike the files-in-dir ops, nothing here looks at the destination first, so what
        // happens when it already exists depends on the client's move.
        context.getHdfsClient().move(src, dest);
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR_STR;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_move_dir";
    }
}
