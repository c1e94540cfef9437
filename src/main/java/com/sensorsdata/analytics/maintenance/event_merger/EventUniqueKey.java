/*
 * Decides whether two event rows are the same event: both offsets must be equal and below -1, and
 * the day id, user id and real timestamp must match. A null row, a null offset or any offset of -1
 * or above means the rows are not duplicates.
 */
package com.sensorsdata.analytics.maintenance.event_merger;

import com.sensorsdata.analytics.common.data.EventData;

class EventUniqueKey {

    static boolean isDuplicate(EventData eventData, EventData eventDataHistory) {

        if (null == eventData || null == eventDataHistory) {
            return false;
        }

        if (null == eventData.getOffset() || null == eventDataHistory.getOffset()) {
            return false;
        }

        // only rows whose offsets are both below -1 are checked for duplicates
        if (eventData.getOffset() >= -1 || eventDataHistory.getOffset() >= -1) {
            return false;
        }

        // The offsets are boxed, so equals compares their values rather than object identity.
        if (!eventData.getOffset().equals(eventDataHistory.getOffset())) {
            return false;
        }

        if (eventData.getDayId() != eventDataHistory.getDayId()) {
            return false;
        }

        if (eventData.getUserId() != eventDataHistory.getUserId()) {
            return false;
        }

        if (eventData.getRealTimestamp() != eventDataHistory.getRealTimestamp()) {
            return false;
        }

        return true;
    }
}
