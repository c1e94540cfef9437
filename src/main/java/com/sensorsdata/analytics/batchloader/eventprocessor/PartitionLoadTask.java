/*
 * Holds the settings of one partition load: target table, partition manifest, path of the incoming
 * data, a swap flag, a row-count delta and a map keyed by integer pairs. The constructor fills the
 * first three and sets defaults for the rest, and getters and setters change them later. No method
 * here acts on these values; other code reads and writes them. The class is marked deprecated.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;

import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Deprecated
public class PartitionLoadTask {
    private PartitionManifest partitionSpec;
    private String incomeDataPath;
    private PhysicalTableBean targetTable;
    private boolean mergedDataJustSwapped;
    private Long rowCountDelta;
    /**
     * Keyed by pairs of integers with string values; it starts empty in the constructor rather
     * than null.
     */
    private HashMap<ImmutablePair<Integer, Integer>, String> partitionMap;

    /**
     * Prints the path, manifest, table and swap flag only; rowCountDelta and partitionMap are left
     * out of the text.
     */
    @Override
    public String toString() {
        return "PartitionLoadTask{" +
                "incomeDataPath='" + incomeDataPath + '\'' +
                ", partitionSpec=" + partitionSpec +
                ", targetTable=" + targetTable +
                ", mergedDataJustSwapped=" + mergedDataJustSwapped +
                '}';
    }

    /**
     * Hands out the live map, so changes made by the caller alter this task's map directly.
     */
    public HashMap<ImmutablePair<Integer, Integer>, String> getPartitionMap() {
        return partitionMap;
    }

    public void setPartitionMap(HashMap<ImmutablePair<Integer, Integer>, String> partitionMap) {
        this.partitionMap = partitionMap;
    }

    /**
     * Besides the three given values, the swap flag starts false, the delta at 0 and the partition
     * map empty, so a fresh task never returns null from those getters.
     */
    public PartitionLoadTask(PhysicalTableBean targetTable, PartitionManifest partitionSpec, String incomeDataPath) {
        this.targetTable = targetTable;
        this.incomeDataPath = incomeDataPath;
        this.partitionSpec = partitionSpec;
        this.mergedDataJustSwapped = false;
        this.rowCountDelta = 0L;
        this.partitionMap = new HashMap<>();
    }

    public PhysicalTableBean getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(PhysicalTableBean targetTable) {
        this.targetTable = targetTable;
    }

    public void setIncomeDataPath(String incomeDataPath) {
        this.incomeDataPath = incomeDataPath;
    }

    public PartitionManifest getPartitionSpec() {
        return partitionSpec;
    }

    public void setPartitionSpec(PartitionManifest partitionSpec) {
        this.partitionSpec = partitionSpec;
    }

    public boolean isMergedDataJustSwapped() {
        return mergedDataJustSwapped;
    }

    public void setMergedDataJustSwapped(boolean mergedDataJustSwapped) {
        this.mergedDataJustSwapped = mergedDataJustSwapped;
    }

    public String getIncomeDataPath() {
        return incomeDataPath;
    }

    /**
     * Boxed Long starting at 0; setRowCountDelta accepts null, after which this getter returns
     * null.
     */
    public Long getRowCountDelta() {
        return rowCountDelta;
    }

    public void setRowCountDelta(Long rowCountDelta) {
        this.rowCountDelta = rowCountDelta;
    }


}
