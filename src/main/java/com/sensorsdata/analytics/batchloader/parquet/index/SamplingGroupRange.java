/*
 * Tracks the inclusive smallest and largest sampling group seen, widening both bounds one group at
 * a time from an empty start, and orders ranges by min and then by max.
 */
package com.sensorsdata.analytics.batchloader.parquet.index;

/**
 * 采样组的范围: the smallest and largest sampling group (0..63) of the rows in one file, both
 * inclusive. It is written into file names as "-SG-min-max" by SamplingGroupUtil.
 */
public class SamplingGroupRange implements Comparable<SamplingGroupRange> {
    private int min;
    private int max;

    /**
     * An empty range: the first addSamplingGroup sets both bounds.
     */
    public SamplingGroupRange() {
        reset();
    }

    public SamplingGroupRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Nothing checks the value, so any int widens the bounds. Starting empty, adding 5 and then 3
     * gives min 3 and max 5.
     */
    public void addSamplingGroup(int samplingGroup) {
        min = Math.min(min, samplingGroup);
        max = Math.max(max, samplingGroup);
    }

    /**
     * MAX_VALUE and MIN_VALUE mark an empty range (min > max), so the first Math.min and Math.max
     * in addSamplingGroup both take the first group. Until a group is added, getMin and getMax
     * return these markers.
     */
    public void reset() {
        min = Integer.MAX_VALUE;
        max = Integer.MIN_VALUE;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * Orders by min, then by max, so [0,15] sorts before [0,63] and both before [16,31].
     */
    @Override
    public int compareTo(SamplingGroupRange o) {
        // Integer.compare cannot overflow even with the marker bounds of an empty range;
        // subtracting them would.
        int c = Integer.compare(min, o.min);
        return c != 0 ? c : Integer.compare(max, o.max);
    }

    @Override
    public String toString() {
        return "SamplingGroupRange(min=" + min + ", max=" + max + ")";
    }
}
