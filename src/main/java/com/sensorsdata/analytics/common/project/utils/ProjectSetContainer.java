/*
 * Per-project sets of values: add creates a HashSet the first time a project id is used, and
 * contains returns false when the project has no set.
 */
package com.sensorsdata.analytics.common.project.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ProjectSetContainer<VALUE> extends ProjectContainer<Set<VALUE>> {


    public void add(int projectId, VALUE value) {
        Set<VALUE> valueSet = get(projectId);
        if(valueSet == null) {
            valueSet = new HashSet<>();
            put(projectId, valueSet);
        }
        valueSet.add(value);
    }

    public boolean contains(int projectId, VALUE value) {
        Set<VALUE> valueSet = get(projectId);
        return valueSet != null && valueSet.contains(value);

    }

    @Override
    protected Set<VALUE> emptyValue() {
        // Lets getOrEmpty return an immutable empty set for unknown project ids.
        return Collections.emptySet();
    }
}
