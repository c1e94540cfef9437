/*
 * Keeps running long totals by name: merge stores the first delta and adds later ones, and the
 * TreeMap makes toString list names in sorted order, e.g. {rows=5, skipped=1}.
 */
package com.sensorsdata.analytics.batchloader.writer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named counters a writer logs after each batch. Nothing here is synchronized.
 */
public class WriterCounter {

    private final Map<String, Long> counters = new TreeMap<>();

    public void increaseCounter(String name) {
        increaseCounter(name, 1L);
    }

    public void increaseCounter(String name, long delta) {
        counters.merge(name, delta, Long::sum);
    }

    public void clear() {
        counters.clear();
    }

    @Override
    public String toString() {
        return counters.toString();
    }
}
