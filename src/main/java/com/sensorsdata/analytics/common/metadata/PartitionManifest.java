/*
 * Describes one target partition keyed by day and event bucket, with its location, source files, a
 * rename map and a row-count change. The constructors chain down to the (dayId, eventBucketId,
 * location) form, which creates empty collections and a zero delta. A -1 in either key marks the
 * manifest incomplete, and compareTo orders by day, then bucket.
 */
package com.sensorsdata.analytics.common.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表需要导出到的分区信息
 */
public class PartitionManifest implements Serializable, Comparable<PartitionManifest> {
    private Integer dayId;
    private Integer eventBucketId;
    private String location;
    private List<String> sourceFiles;
    private Map<String, String> renameFileMap;
    private Long rowCountDelta;

    public PartitionManifest() {
        // Both keys start at -1, so isComplete() stays false until they are set.
        this(-1, -1);
    }

    public PartitionManifest(Integer dayId, Integer eventBucketId) {
        this(dayId, eventBucketId, 0L);
    }

    public PartitionManifest(Integer dayId, Integer eventBucketId, Long rowCountDelta)  {
        // The String literal selects the location constructor, which resets rowCountDelta to 0, so
        // the delta has to be assigned after this call. The location is left with no text.
        this(dayId, eventBucketId, "");
        this.rowCountDelta = rowCountDelta;
    }

    public PartitionManifest(Integer dayId, Integer eventBucketId, String location) {
        this.eventBucketId = eventBucketId;
        this.dayId = dayId;
        this.location = location;
        this.sourceFiles = new ArrayList<>();
        this.rowCountDelta = 0L;
        this.renameFileMap = new HashMap<>();
    }

    public Integer getDayId() {
        return dayId;
    }

    public void setDayId(Integer dayId) {
        this.dayId = dayId;
    }

    public Integer getEventBucketId() {
        return eventBucketId;
    }

    public void setEventBucketId(Integer eventBucketId) {
        this.eventBucketId = eventBucketId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public List<String> getSourceFiles() {
        return sourceFiles;
    }

    public void setSourceFiles(List<String> sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    public Long getRowCountDelta() {
        return rowCountDelta;
    }

    public void setRowCountDelta(Long rowCountDelta) {
        this.rowCountDelta = rowCountDelta;
    }

    public boolean isComplete() {
        // True only when neither key is -1; for example, (20, -1) is incomplete.
        return !(this.eventBucketId == -1 || this.dayId==-1);
    }

    /**
     * 重命名的文件 beforeRename -> afterRename
     */
    public Map<String, String> getRenameFileMap() {
        return renameFileMap;
    }

    public void setRenameFileMap(Map<String, String> renameFileMap) {
        this.renameFileMap = renameFileMap;
    }

    /**
     * 相同dayId比eventBucketId
     */
    @Override
    public int compareTo(PartitionManifest o) {
        // A null argument returns -1, which places this manifest before it.
        if (o == null) {
            return -1;
        }
        // equals compares the boxed Integers by value, whereas == would compare object references.
        // As a result, (3, 7) sorts after (3, 2) and before (4, 0).
        if (!this.dayId.equals(o.getDayId())) {
            return Integer.compare(this.dayId, o.getDayId());
        }
        return Integer.compare(this.eventBucketId, o.getEventBucketId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("task dayId=").append(this.dayId).append(", ");
        sb.append("eventBucketId=").append(this.eventBucketId).append(", ");
        sb.append("location=").append(this.location).append(", ");
        // Reports only the number of source files and leaves the rename map out.
        sb.append("sourceFileSize=").append(this.sourceFiles.size()).append(", ");
        sb.append("rowCountDelta=").append(this.rowCountDelta).append(",");
        sb.append("}");
        return sb.toString();
    }
}
