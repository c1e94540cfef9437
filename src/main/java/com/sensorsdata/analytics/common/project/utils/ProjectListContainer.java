/*
 * Per-project lists: add creates an ArrayList the first time a project id is seen, and getOrEmpty
 * yields an immutable empty list for unknown ids.
 */
package com.sensorsdata.analytics.common.project.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectListContainer<VALUE> extends ProjectContainer<List<VALUE>>{

    public void add(int projectId, VALUE value) {
        List<VALUE> valueList = get(projectId);
        if(valueList == null) {
            valueList = new ArrayList<>();
            put(projectId, valueList);
        }
        valueList.add(value);
    }

    @Override
    protected List<VALUE> emptyValue() {
        return Collections.emptyList();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
