/*
 * Holds one day-count setting with a getter only, so the empty constructor leaves it at 0.
 */
package com.sensorsdata.analytics.common.config;

public class MergerConfigInfo {
    private int daysRange;

    public MergerConfigInfo() {
    }

    public int getDaysRange() {
        return daysRange;
    }


}
