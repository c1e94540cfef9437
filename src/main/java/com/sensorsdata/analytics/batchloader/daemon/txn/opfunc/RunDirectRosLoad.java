/*
 * Loads one project's pending event data into its PARQUET physical table, as the deprecated op
 * function "run_direct_ros_load". directRosLoad first resolves the target table from metadata. It
 * then swaps files from the table's ".merged" directory into the table path and collects HDFS
 * importer and Kafka consumer output files. When at least one of those three inputs is non-empty,
 * EventProcessor.eventLoadMain runs under WithRetry. Otherwise a warning is logged and the method
 * returns normally.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.batchloader.daemon.utils.HDFSImporterOutputScanner;
import com.sensorsdata.analytics.batchloader.daemon.utils.KafkaConsumerOutputScanner;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventMergedFilesSwapper;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventProcessor;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;
import com.sensorsdata.analytics.common.scopecall.WithRetry;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RunDirectRosLoad extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(RunDirectRosLoad.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), args);
        // The single int argument is the project id. The string returned by directRosLoad is
        // ignored here.
        int projectId = argParser.getAsInt(0);
        directRosLoad(projectId, context.getHdfsClient());
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_INT;
    }

    @Override
    public String getFunctionName() {
        return "run_direct_ros_load";
    }

    public static String directRosLoad(int projectId, HDFSClient hdfsClient) throws Exception {
        String result = "";
        TableDao tableDao = new TableDao();
        PhysicalTableDao physicalTableDao = new PhysicalTableDao();

        // Takes the project's first logical table of type 0. If there is none, nothing can be
        // loaded, so it throws.
        TableBean rosTable = tableDao.getTableByProjectAndTypeFirst(projectId, 0);
        if (null == rosTable) {
            String msg = String.format("No logical table for projectId=%d exist.", projectId);
            throw new Exception(msg);
        }

        List<PhysicalTableBean> rosPhyTables = physicalTableDao.getPhysicalTablesByIdAndFormat(rosTable.getId(),
            "PARQUET");
        // Zero or several PARQUET tables both abort because no single target can be chosen. For
        // example size=2 throws with the logical table id and size=2 in the message.
        if (1 != rosPhyTables.size()) {
            String msg = String.format("Get parquet physical table by logicalTableId=%d, size=%d", rosTable.getId(),
                rosPhyTables.size());
            throw new Exception(msg);
        }
        PhysicalTableBean physicalTable = rosPhyTables.get(0);

        // The swap runs once, outside the retry below. A retried load reuses the same swapped-file
        // set rather than swapping again.
        EventMergedFilesSwapper filesSwapper = new EventMergedFilesSwapper();
        SortedSet<PartitionManifest> mergedFiles = filesSwapper.swapMergedFiles(
            Paths.get(physicalTable.getHdfsPath(), ".merged").toString(),
            physicalTable.getHdfsPath());
        List<String> hdfsImporterFiles = scanHdfsImporterOutput(projectId, hdfsClient);
        List<String> kafkaConsumerFiles = scanKafkaConsumerOutput(projectId, hdfsClient);
        // With all three inputs empty there is nothing to load. This is logged as a warning, not
        // treated as an error.
        if (mergedFiles.isEmpty() && hdfsImporterFiles.isEmpty() && kafkaConsumerFiles.isEmpty()) {
            logger.warn("No merged file swapped and no new hdfs importer file, maybe a bug");
        } else {
            try {
                // Each attempt builds a fresh EventProcessor over the same three input lists.
                WithRetry.call(
                    3,
                    10 * 1000,
                    "direct_ros_load, rosTable=" + physicalTable.getTableName(),
                    () -> new EventProcessor(projectId, physicalTable, hdfsClient)
                        .eventLoadMain(mergedFiles, hdfsImporterFiles, kafkaConsumerFiles)
                );
            } catch (Exception e) {
                // Once WithRetry gives up, its exception is kept as the cause of this wrapper.
                throw new Exception("fail to direct_ros_load", e);
            }
        }
        // result is never reassigned, so success always returns an empty string.
        return result;
    }

    /**
     * Returns importer output files ordered by ascending task id. For example, ids {12, 3, 7}
     * yield the files for 3, then 7, then 12.
     */
    private static List<String> scanHdfsImporterOutput(int projectId, HDFSClient hdfsClient) throws Exception {
        HDFSImporterOutputScanner scanner = new HDFSImporterOutputScanner(hdfsClient);
        Map<Integer, String> tsMap = scanner.scanHDFSImporterOutputEvent(projectId);
        List<Integer> keyList = new ArrayList<>(tsMap.keySet());
        Collections.sort(keyList); // sort by import task id
        List<String> files = new ArrayList<>();
        for (Integer taskId : keyList) {
            files.add(tsMap.get(taskId));
        }
        return files;
    }

    /**
     * Returns Kafka consumer output files ordered by run directory name. The String ordering is
     * lexicographic, so "run10" sorts before "run9".
     */
    private static List<String> scanKafkaConsumerOutput(int projectId, HDFSClient hdfsClient) throws Exception {
        KafkaConsumerOutputScanner scanner = new KafkaConsumerOutputScanner(hdfsClient);
        Map<String, String> tsMap = scanner.scanKafkaConsumerOutputEvent(projectId);
        List<String> keyList = new ArrayList<>(tsMap.keySet());
        Collections.sort(keyList); // sort by key
        List<String> files = new ArrayList<>();
        for (String runDirName : keyList) {
            files.add(tsMap.get(runDirName));
        }
        return files;
    }
}
