/*
 * Decides whether the current set of ingesting tables counts as full by asking the shared Impala
 * loader client for each table's row count, summing the counts, and comparing the sum with the
 * configured maximum. check() records the total, the table list it examined and the full and
 * too-large flags, which callers then read through the getters. isNeedCheckStrict and
 * isNeedCheckLoose throttle how often check() runs by comparing lastCheckTime with the configured
 * wait in seconds. All state lives in plain instance fields with no locking.
 */
package com.sensorsdata.analytics.batchloader.daemon.works.impl;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class IngestingCheckImpl {
    private static final Logger logger = LoggerFactory.getLogger(IngestingCheckImpl.class);
    public static final int TOO_LARGE_FACTOR_ON_FULL = 2; // 太大的因子
    public static final double KAFKA_CONSUMER_IMPORT_PAUSE_FACTOR_ON_FULL = 1.7; // 表满时Kafka消费者暂停导入的因子
    private long lastCheckTime = 0;
    /**
     * Cleared and refilled in place by check(), so the list returned by getCheckedTableList is the
     * live one and changes on later checks.
     */
    private List<PhysicalTableBean> checkedTableList = new ArrayList<>();
    private long tableSize = 0;
    private boolean isFull = false;
    private boolean isTooLarge = false;

    public IngestingCheckImpl() {
    }

    public String getCheckedTableName() {
        return StringUtils.join(checkedTableList.stream().map(PhysicalTableBean::getTableName).collect(Collectors.toList()), "|");
    }

    public List<PhysicalTableBean> getCheckedTableList() {
        return checkedTableList;
    }

    public long getTableSize() {
        return tableSize;
    }

    public boolean isTooLarge() {
        return isTooLarge;
    }

    public boolean isFull() {
        return isFull;
    }

    /**
     * A check is needed when the wait has passed or when the table set differs by id from the last
     * checked set, so a rotation is noticed at once.
     */
    public boolean isNeedCheckStrict(List<PhysicalTableBean> tables) {
        boolean isTimeout = false;
        long now = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms counts as 1 s. Because lastCheckTime starts at 0,
        // the first call finds the wait elapsed. Hitting the timeout also resets the clock as a
        // side effect.
        if ((now - lastCheckTime) / 1000 >= LoaderDaemon.instance.getBatchLoaderConfigInfo().getTableFullWaitTimeSec()) {
            isTimeout = true;
            lastCheckTime = now;
        }

        if (isTimeout)
            return true;

        return !isSameTables(tables, checkedTableList);
    }

    public boolean isNeedCheckLoose() {
        boolean isTimeout = false;
        long now = System.currentTimeMillis();
        if ((now - lastCheckTime) / 1000 >= LoaderDaemon.instance.getBatchLoaderConfigInfo().getTableFullWaitTimeSec()) {
            isTimeout = true;
            lastCheckTime = now;
        }

        return isTimeout;
    }

    /**
     * Compares the two sets by id, ignoring order. Duplicates count, so ids [3,3,5] do not match
     * [3,5,5].
     */
    public boolean isSameTables(List<PhysicalTableBean> tables1, List<PhysicalTableBean> tables2) {
        if (tables1.size() != tables2.size())
            return false;

        if (tables1.isEmpty())
            return true;

        if (tables1.size() == 1)
            return tables1.get(0).getId() == tables2.get(0).getId();

        // compare sorted
        List<Integer> list1 = tables1.stream().map(PhysicalTableBean::getId).collect(Collectors.toList());
        List<Integer> list2 = tables2.stream().map(PhysicalTableBean::getId).collect(Collectors.toList());
        Collections.sort(list1);
        Collections.sort(list2);

        for (int i = 0, size = tables1.size(); i < size; ++i) {
            if (!list1.get(i).equals(list2.get(i))) {
                return false;
            }
        }

        return true;
    }

    public void check(List<PhysicalTableBean> tables) {
        if (LoaderDaemon.verboseLogOn)
            logger.info("Start to check Ingesting table full.");

        boolean hasRetired = false;
        long now = System.currentTimeMillis();
        long retireAge = LoaderDaemon.instance.getBatchLoaderConfigInfo().getIngestingTableRetireAgeMs();
        // A table is retired only when its age is strictly greater than the retire age. With a
        // retire age of 3600000 ms, a table created two hours ago is retired.
        List<PhysicalTableBean> retiredTables = tables.stream().filter(t -> (now - t.getCreateTime().getTime()) > retireAge).collect(Collectors.toList());
        if (!retiredTables.isEmpty()) {
            logger.info("ingesting table reach retire age, tables=[{}]", Joiner.on(", ").join(retiredTables.stream().map(PhysicalTableBean::toString).collect(Collectors.toList())));
            hasRetired = true;
        }

        try {
            long totalCount = 0;
            Map<PhysicalTableBean, Long> tableCountList = getTableSizeList(tables);
            updateApproxSizes(tableCountList);
            totalCount = tableCountList.values().stream().mapToLong(l -> l).sum();
            tableSize = totalCount;
        } catch (Exception e) {
            logger.error("Query kudu table count failed.", e);
            isFull = false;
            isTooLarge = false;
            return;
        }

        checkedTableList.clear();
        checkedTableList.addAll(tables);

        long threshold = LoaderDaemon.instance.getBatchLoaderConfigInfo().getWosTableMaxCount();
        long tooLargeThreshold = threshold * TOO_LARGE_FACTOR_ON_FULL;
        // An empty total is never full, even if some tables are past the retire age.
        if (tableSize == 0) {
            isFull = false;
            isTooLarge = false;
        } else if (tableSize >= threshold) {
            // tables.get(0) is safe here because a nonzero total needs at least one table.
            logger.info("Kudu table has full, tableName={}, totalCount={}, threshold={}", tables.get(0).getTableName(), tableSize, threshold);
            isFull = true;
            isTooLarge = tableSize >= tooLargeThreshold;
        } else {
            // Below the threshold, a single table past the retire age is enough to mark the set
            // full.
            isFull = hasRetired;
            isTooLarge = false;
        }
    }

    /**
     * Writes a new count only when it exceeds the stored approximate size, so this path never
     * lowers that value. An SQLException stops the loop and reaches the catch block in check().
     */
    private void updateApproxSizes(Map<PhysicalTableBean, Long> tableCountList) throws SQLException {
        List<Map.Entry<PhysicalTableBean, Long>> list = tableCountList.entrySet().stream()
                .filter(e -> e.getKey().getApproxSize() < e.getValue())
                .collect(Collectors.toList());

        if (!list.isEmpty()) {
            for (Map.Entry<PhysicalTableBean, Long> entry : list) {
                LoaderDaemon.instance.getMetaClient().updateApproxSize(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sums the counts the same way as getTableSizeList but records nothing. A failed query
     * propagates and discards the partial total.
     */
    public long getTableSize(List<PhysicalTableBean> tables) throws Exception {
        long totalCount = 0;
        for (PhysicalTableBean tableBean : tables) {
            long count = SharedImpalaClient.getLoaderHiveClient().queryTableCount(EnvConfig.IMPALA_DB_NAME, tableBean.getTableName());
            totalCount += count;
        }

        return totalCount;
    }

    /**
     * Keys are the table beans themselves, so they are told apart by PhysicalTableBean's equals
     * and hashCode.
     */
    public Map<PhysicalTableBean, Long> getTableSizeList(List<PhysicalTableBean> tables) throws Exception {
        Map<PhysicalTableBean, Long> map = new HashMap<>();

        for (PhysicalTableBean tableBean : tables) {
            long count = SharedImpalaClient.getLoaderHiveClient().queryTableCount(EnvConfig.IMPALA_DB_NAME, tableBean.getTableName());
            map.put(tableBean, count);
        }

        return map;
    }
}
