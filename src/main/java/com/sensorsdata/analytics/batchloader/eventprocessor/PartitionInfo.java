package com.sensorsdata.analytics.batchloader.eventprocessor;

import java.util.List;
import java.util.Map;

/**
 * Subclasses populate their own state from the query result passed in.
 */
public abstract class PartitionInfo {

    /**
     * init partition from impala query result.
     *
     * @param result result returned by impala
     */
    public abstract void initFromImpalaQueryResult(List<Map<String, Object>> result);
}
