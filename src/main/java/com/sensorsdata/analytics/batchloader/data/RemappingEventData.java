/*
 * Pairs an EventData with the remapping outcome for one row. setRemappingInfo and setSkipRowRange
 * also raise remapped and skipped, so passing null to either still marks the row. The plain
 * boolean setters change only the flag and leave the attached info as it is. setEventData swaps in
 * a different EventData for the same row state.
 */
package com.sensorsdata.analytics.batchloader.data;

import com.sensorsdata.analytics.batchloader.parquet.index.SkipRowRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;
import com.sensorsdata.analytics.common.data.EventData;

public class RemappingEventData {
    private EventData eventData;
    /**
     * Both flags start false and both info fields start null until their setters run.
     */
    private boolean skipped = false;
    private boolean remapped = false;
    private UserRemappingInfo remappingInfo = null;
    private SkipRowRange skipRowRange = null;

    public RemappingEventData(EventData eventData) {
        this.eventData = eventData;
    }

    public EventData getEventData() {
        return eventData;
    }

    public void setEventData(EventData newEventData) {
        eventData = newEventData;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isRemapped() {
        return remapped;
    }

    public void setRemapped(boolean remapped) {
        this.remapped = remapped;
    }

    public UserRemappingInfo getRemappingInfo() {
        return remappingInfo;
    }

    public void setRemappingInfo(UserRemappingInfo remappingInfo) {
        this.remappingInfo = remappingInfo;
        this.remapped = true;
    }

    public SkipRowRange getSkipRowRange() {
        return skipRowRange;
    }

    public void setSkipRowRange(SkipRowRange skipRowRange) {
        this.skipRowRange = skipRowRange;
        this.skipped = true;
    }
}
