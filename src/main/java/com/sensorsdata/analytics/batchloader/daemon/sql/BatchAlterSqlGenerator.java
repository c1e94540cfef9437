/*
 * Turns a list of partition paths into ALTER TABLE statements that carry batched partition
 * relocations. Each path is parsed into a partition key, compared with the partition locations
 * already known for the table, and mapped to a SET LOCATION statement. Those statements are
 * grouped into batches, and each batch is wrapped as JSON, Base64-encoded and embedded in a single
 * ALTER TABLE ... SET TBLPROPERTIES statement.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.utils.EventPartitionTool;
import com.sensorsdata.analytics.batchloader.eventprocessor.EventPartitionInfo;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.annotation.JsonInclude;
import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.PropertyNamingStrategy;

public class BatchAlterSqlGenerator {
    private static final Logger logger = LoggerFactory.getLogger(BatchAlterSqlGenerator.class);
    private static ObjectMapper camelToLowerObjectMapper = new ObjectMapper();
    private static Base64.Encoder base64Encoder = Base64.getEncoder();

    static {
        // The static block replaces the mapper created at field initialization with one that
        // writes snake_case keys and omits null fields.
        camelToLowerObjectMapper = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        camelToLowerObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * With alterView null and two locations, the JSON is {"set_locations":["...","..."]} because
     * null fields are skipped; its UTF-8 bytes are Base64-encoded into the property value, and the
     * raw JSON is appended in an SQL comment for readability.
     */
    public static String genBatchAlterSql(PhysicalTableBean physicalTable, String alterView, List<String> setLocations) throws JsonProcessingException {
        BatchAlterCmd cmd = new BatchAlterCmd(alterView, setLocations);
        String cmdString = camelToLowerObjectMapper.writeValueAsString(cmd);
        String base64CmdString = base64Encoder.encodeToString(cmdString.getBytes(StandardCharsets.UTF_8));
        String sql = String.format(
                "ALTER TABLE %s SET TBLPROPERTIES('batch_alter_cmd'='%s') /* debug : %s */",
                physicalTable.getTableName(),
                base64CmdString,
                cmdString
        );
        return sql;
    }

    public static List<String> getBatchAlterSqlList(List<ImmutablePair<String, String>> paths, PhysicalTableBean plt) throws Exception {
        // Fast ROS load is treated as off when the daemon singleton is not initialized.
        boolean useFastRosLoad = LoaderDaemon.instance != null && LoaderDaemon.instance.getBatchLoaderConfigInfo().getUseFastRosLoad();
        String tableName = plt.getTableName();
        // Current partition locations are fetched once per call and looked up by the same
        // (Integer, Integer) key that EventPartitionTool.parse yields.
        HashMap<ImmutablePair<Integer, Integer>, String> partitionLocationMap = EventPartitionInfo.getPartitionLocationMap(
                SharedImpalaClient.getLoaderHiveClient(),
                plt.getDb(),
                plt.getTableName());
        List<String> setLocationSqlList = new ArrayList<>();
        for (ImmutablePair<String, String> path : paths) {
            ImmutablePair<Integer, Integer> partition = EventPartitionTool.parse(path.getLeft());
            // A single unparseable path aborts the whole call, so no partial statement list is
            // returned.
            if (null == partition) {
                throw new Exception("partition path parse error in path " + path.getLeft());
            }
            String currPartitionStr = PartitionUtil.getStatementByPartition(partition.getLeft(), partition.getRight());
            String baseDir = PartitionUtil.getPathByPartition(plt.getHdfsPath(), partition.getLeft(), partition.getRight());
            // The partition directory is the base directory plus the path's right element under
            // .snapshot; for a base directory X and right element s1 this gives X/.snapshot/s1.
            String partitionDir = baseDir.concat("/.snapshot/").concat(path.getRight());

            if (partitionLocationMap.containsKey(partition)) {
                logger.debug("already exist partition={}", partition);
                // 已有 partition
                String oldPath = partitionLocationMap.get(partition);
                // with fast ROS load, only partitions still pointing at a snapshot are moved back to the base dir
                if (useFastRosLoad) {
                    // An existing partition whose old location is null, empty or free of
                    // ".snapshot" gets no statement at all, so each path produces at most one
                    // statement.
                    if (null != oldPath && !oldPath.equals("") && oldPath.contains(".snapshot")) {
                        setLocationSqlList.add(setPartitionLocationSql(tableName, currPartitionStr, baseDir));
                    }
                    continue;
                }

                // Without fast load, both existing and new partitions are pointed at the snapshot
                // directory, so both branches emit the same statement.
                setLocationSqlList.add(setPartitionLocationSql(tableName, currPartitionStr, partitionDir));
            } else {
                // 新增的 partition
                logger.debug("new added partition={}", partition);
                if (useFastRosLoad) {
                    setLocationSqlList.add(setPartitionLocationSql(tableName, currPartitionStr, baseDir));
                    continue;
                }

                setLocationSqlList.add(setPartitionLocationSql(tableName, currPartitionStr, partitionDir));
            }
        }

        List<String> sqlList = new ArrayList<>();
        // ListUtils.partition splits the statements into consecutive chunks of at most 2500; for
        // 5001 statements this gives chunks of 2500, 2500 and 1, so three ALTER statements are
        // returned, and an empty input returns an empty list.
        int ATOMIC_BATCH_LIMIT = 2500;

        for (List<String> batch: ListUtils.partition(setLocationSqlList, ATOMIC_BATCH_LIMIT)) {
            logger.debug("batch set location,for partitions = {}", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(batch));
            String alterSql = genBatchAlterSql(plt, null, batch);
            sqlList.add(alterSql);
        }
        return sqlList;
    }

    private static String setPartitionLocationSql(String tableName, String currPartitionStr, String partitionDir) {
        return String.format("ALTER TABLE %s PARTITION (%s) SET LOCATION '%s'", tableName, currPartitionStr, partitionDir);
    }

    private static String addPartitionSql(String tableName, String currPartitionStr, String partitionDir) {
        return String.format("ALTER TABLE %s ADD IF NOT EXISTS PARTITION(%s) LOCATION '%s'", tableName, currPartitionStr, partitionDir);
    }
}
