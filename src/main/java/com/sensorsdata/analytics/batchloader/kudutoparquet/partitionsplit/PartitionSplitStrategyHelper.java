/*
 * Chooses how partitions of one project's event table are split and supplies the numbers that
 * choice needs. The constructor resolves the event table id and fixes today's day id once, so
 * every later call uses that same day. getStrategy compares the rows of the days in dayCountMap
 * with an average taken from metadata. getUnstableStartDayId finds the day where cumulative rows
 * cross the stable percentage. The size and split methods turn HDFS bucket sizes into power-of-two
 * split counts, which the update methods write back through the metadata client.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet.partitionsplit;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.metadata.TableInfo;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionSplitStrategyHelper {
    private static final Logger logger = LoggerFactory.getLogger(PartitionSplitStrategyHelper.class);

    private MetaClient metaClient;
    private HDFSClient hdfsClient;
    /**
     * Day id to row count for the days being processed, sorted ascending by day id; its first and
     * last keys bound the day range used by the lookups below.
     */
    private TreeMap<Integer, Long> dayCountMap;
    /**
     * Only stored here and handed back by getPartitionInfoMap.
     */
    private Map<Integer, Long> partitionInfoMap;
    private BatchLoaderConfigInfo configInfo;

    private int projectId;
    private int tableId;

    private int nowDayId;

    public PartitionSplitStrategyHelper(MetaClient metaClient, HDFSClient hdfsClient, BatchLoaderConfigInfo configInfo,
                                        int projectId, Map<Integer, Long> dayCountMap, Map<Integer, Long> partitionInfoMap) throws SQLException {
        this.metaClient = metaClient;
        this.hdfsClient = hdfsClient;
        this.configInfo = configInfo;
        this.projectId = projectId;
        // The caller must pass a TreeMap, or this cast throws ClassCastException. Sorted keys are
        // what make firstKey/lastKey the day range and let getUnstableStartDayId accumulate rows in
        // day order.
        this.dayCountMap = (TreeMap<Integer, Long>) dayCountMap;
        this.partitionInfoMap = partitionInfoMap;

        // Resolved once; every metadata query and update in this class is scoped to this table id.
        this.tableId = this.metaClient.getEventTableInfo(projectId).getTableId();
        // Captured at construction, so all scan-window arithmetic below uses the same day even if
        // the run crosses midnight.
        this.nowDayId = DateTimeUtil.calcDayId(LocalDateTime.now());
    }

    /**
     * Returns BY_STABILITY when the summed rows of dayCountMap reach the configured fraction of
     * the average from metadata. For example, two entries totalling 300 and 500 rows average 400,
     * and with a fraction of 0.8 any sum of 320 or more picks BY_STABILITY. Otherwise, including
     * when metadata yields no counts, the result is BY_DEFAULT.
     */
    public PartitionSplitStrategy getStrategy() throws SQLException {
        Long totalRowCount = 0L;
        Double calcStable = configInfo.getBigEnoughPercentageOfCalcStable();

        for (Map.Entry<Integer, Long> entry : dayCountMap.entrySet()) {
            totalRowCount += entry.getValue();
        }

        Map<Integer, Map<Integer, Long>> bucketRowCountMap = metaClient.getStableDayBucketRowCount(tableId, configInfo.getKuduToParquetStableDataScanDays());
        // When the stable-data window returns nothing, falls back to counts over the day range of
        // dayCountMap; firstKey throws NoSuchElementException if that map is empty at this point.
        if (null == bucketRowCountMap || bucketRowCountMap.isEmpty()) {
            bucketRowCountMap = metaClient.getRowCountByDayRange(tableId, dayCountMap.firstKey(), dayCountMap.lastKey());
        }
        if (null != bucketRowCountMap && !bucketRowCountMap.isEmpty()) {
            Long averageRowCount = averageRowCount(bucketRowCountMap);

            if (totalRowCount >= averageRowCount * calcStable) {
                return PartitionSplitStrategy.BY_STABILITY;
            }
        }
        return PartitionSplitStrategy.BY_DEFAULT;
    }

    /**
     * Sums every inner value and divides by the number of outer keys with truncating long
     * division; the only caller passes a non-empty map, so the divisor is never zero.
     */
    private long averageRowCount(Map<Integer, Map<Integer, Long>> bucketRowCountMap) {
        Long totalRowCount = 0L;
        int size = bucketRowCountMap.keySet().size();
        for (Map.Entry<Integer, Map<Integer, Long>> entry : bucketRowCountMap.entrySet()) {
            totalRowCount += entry.getValue().values().stream().mapToLong(Long::longValue).sum();
        }
        return totalRowCount / size;
    }

    /**
     * Returns the first day, in ascending order, whose cumulative share of all rows strictly
     * exceeds the configured percentage. Counts 10, 30 and 60 with a threshold of 50 give 10%, 40%
     * and 100%, so the third day is returned. Returns -1 when the map is empty, when all counts
     * are zero, or when the share never exceeds the threshold.
     */
    public int getUnstableStartDayId() {
        long currentRows = 0L;
        long maxRows = 0L;
        // 计算总行数
        for (Map.Entry<Integer, Long> entry : dayCountMap.entrySet()) {
            maxRows += entry.getValue();
        }
        // 计算当前比例
        for (Map.Entry<Integer, Long> entry : dayCountMap.entrySet()) {
            currentRows += entry.getValue();
            // 计算稳定分区比例
            if (maxRows > 0 && (currentRows / (double) maxRows) * 100 > configInfo.getKuduToParquetStableDataPercentage()) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public int getMinDayId() {
        return dayCountMap.firstKey();
    }

    public int getMaxDayId() {
        return dayCountMap.lastKey();
    }

    /**
     * Starts the lookup at the earlier of the scan-window start and the first day in dayCountMap.
     * With today at 100, 7 scan days and a first key of 95 it starts at 93; with a first key of 90
     * it starts at 90.
     */
    public int getMaxRowCountDayId() throws SQLException {
        if (nowDayId - configInfo.getMergerScanDays() < dayCountMap.firstKey()) {
            return metaClient.getMaxRowCountDayIdByRange(tableId, nowDayId - configInfo.getMergerScanDays());
        }
        return metaClient.getMaxRowCountDayIdByRange(tableId, dayCountMap.firstKey());
    }

    /**
     * Sums file lengths per bucket directory at tablePath/dayId/bucketId, skipping file names that
     * start with ".index" or ".patch". Buckets whose directory does not exist are logged and left
     * out of the map rather than stored as zero. Throws when table info is missing, which is
     * checked only after the bucket ids have been fetched.
     */
    public Map<Integer, Long> getTotalParquetSizeByBucketOnMaxCountDayId(int dayId) throws Exception {
        TableInfo tableInfo = metaClient.getTableInfo(0, projectId);
        List<Integer> bucketIdList = metaClient.getBucketIdList(tableId, dayId);
        if (null == tableInfo) {
            throw new Exception("Can not find table info from table_define");
        }

        String hdfsPath = tableInfo.getHdfsPath();
        Map<Integer, Long> dayBucketIdSize = new HashMap<>();

        for (Integer bucketId : bucketIdList) {
            Path path = new Path(hdfsPath + "/" + dayId + "/" + bucketId);
            if (hdfsClient.exists(path.toString())) {
                FileStatus[] fileStatuses = this.hdfsClient.listStatus(path);
                long totalSize = 0L;

                for (FileStatus fileStatus : fileStatuses) {
                    if (!fileStatus.getPath().getName().startsWith(".index")
                            && !fileStatus.getPath().getName().startsWith(".patch")) {
                        totalSize += fileStatus.getLen();
                    }
                }

                dayBucketIdSize.put(bucketId, totalSize);
            } else {
                logger.info("there are no data in {}.", path);
            }
        }
        return dayBucketIdSize;
    }

    // 计算切分数
    public Map<Integer, Integer> getSplitNum(Map<Integer, Long> sizeMap) {
        Map<Integer, Integer> map = new HashMap<>();
        for (Map.Entry<Integer, Long> entry : sizeMap.entrySet()) {
            int num = (int) (entry.getValue() / configInfo.getEventMergerMaxSize());
            int splitNum;
            if (num <= 1) {
                splitNum = 1;
            } else if (num <= 2) {
                splitNum = 2;
            } else if (num <= 4) {
                splitNum = 4;
            } else if (num <= 8) {
                splitNum = 8;
            } else if (num <= 16) {
                splitNum = 16;
            } else if(num <= 32) {
                splitNum = 32;
            } else {
                splitNum = 64;
            }
            map.put(entry.getKey(), splitNum);
        }
        return map;
    }

    public BatchLoaderConfigInfo getBatchLoaderConfigInfo() {
        return configInfo;
    }

    /**
     * The end day is one before the given day, so passing -1 from getUnstableStartDayId yields an
     * end of -2.
     */
    public void updatePartitionToStable(int unstableStartDayId) throws SQLException {
        // Days from the start of the scan window up to the day before the first unstable day become stable.
        this.metaClient.updatePartitionToStable(tableId, nowDayId - configInfo.getMergerScanDays(), unstableStartDayId - 1);
    }

    /**
     * Passes the configured scan-day count and today's day id along with the
     * bucket-to-split-number map from getSplitNum.
     */
    public void updateTablePartitionSplitNum(Map<Integer, Integer> map) throws SQLException {
        this.metaClient.updatePartitionSplitNumInRange(tableId, configInfo.getMergerScanDays(), nowDayId, map);
    }

    public Map<Integer, Long> getPartitionInfoMap() {
        return partitionInfoMap;
    }

    public int getNowDayId() {
        return this.nowDayId;
    }

    public Map<Integer, Long> getDayCountMap() {
        return this.dayCountMap;
    }
}
