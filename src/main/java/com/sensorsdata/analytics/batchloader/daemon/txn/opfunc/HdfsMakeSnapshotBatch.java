/*
 * Batch form of the make-snapshot op. One argument holds a list of (directory, snapshot name)
 * pairs, and each pair goes in list order through the same list-then-create check. An exception
 * from the client on one pair stops the loop, and snapshots made for earlier pairs stay in place
 * because this code does no rollback.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsMakeSnapshotBatch extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(HdfsMakeSnapshotBatch.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        List<ImmutablePair<String, String>> dirSnapshotList = parser.getAsStringPairList(0);

        for (ImmutablePair<String, String> pair : dirSnapshotList) {
            // The left element is the directory and the right one is the snapshot name, so the
            // order inside each pair matters.
            String dir = pair.getLeft();
            String snapshotName = pair.getRight();

            // An empty pair list makes exec return without any client call.
            Collection<String> existingSnapshots = context.getHdfsClient().listSnapshots(dir);
            if (existingSnapshots.contains(snapshotName)) {
                logger.debug("hdfs snapshot already exists, dir={}, snapshotName={}", dir, snapshotName);
            } else {
                context.getHdfsClient().createSnapshot(dir, snapshotName);
            }
        }
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STRPAIRLIST;
    }

    @Override
    public String getFunctionName() {
        return "hdfs_make_snapshot_batch";
    }
}
