package com.sensorsdata.analytics.common.client.impala;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds a list of jdbcurls, and supports to get one of them, and turn to next.
 */

public class JdbcUrlList {
    private final List<String> jdbcUrlList;
    private final int listSize;
    private int idx = 0;

    public JdbcUrlList(List<String> jdbcUrlList) {
        // The list is copied, so later changes to the caller's list do not change the rotation. An
        // empty list leaves listSize at 0, and then getOne and turnNext both throw.
        this.jdbcUrlList = new ArrayList(jdbcUrlList);
        listSize = this.jdbcUrlList.size();
    }

    public String getOne() {
        return jdbcUrlList.get(idx);
    }

    public void turnNext() {
        // This wraps back to the first URL after the last one. With 3 URLs the index goes 0, 1, 2,
        // 0.
        idx = (idx + 1) % listSize;
    }
}
