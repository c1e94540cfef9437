/*
 * Creates a named HDFS snapshot on a directory only when the directory does not already list one
 * by that name, so rerunning the op after a success only writes a debug log. The directory and the
 * snapshot name come from the two string arguments, read through an ArgParser in that order.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsMakeSnapshot extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(HdfsMakeSnapshot.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        String dir = parser.getAsString(0);

        String snapshotName = parser.getAsString(1);

        // The existing snapshots are listed before creating. forceExec is never checked.
        Collection<String> existingSnapshots = context.getHdfsClient().listSnapshots(dir);
        // A match needs exact string equality: with existing names {"s1","s2"} and snapshotName
        // "s2", the op logs and returns without creating anything.
        if (existingSnapshots.contains(snapshotName)) {
            logger.debug("hdfs snapshot already exists, dir={}, snapshotName={}", dir, snapshotName);
        } else {
            context.getHdfsClient().createSnapshot(dir, snapshotName);
        }
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR_STR;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_make_snapshot";
    }
}
