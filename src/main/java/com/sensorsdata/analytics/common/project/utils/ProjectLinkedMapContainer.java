/*
 * Per-project map container whose inner maps keep insertion order, each wrapped by
 * Collections.synchronizedMap.
 */
package com.sensorsdata.analytics.common.project.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectLinkedMapContainer<KEY, VALUE> extends ProjectMapContainer<KEY, VALUE> {

    @Override
    protected Map<KEY, VALUE> newMapInstance() {
        return Collections.synchronizedMap(new LinkedHashMap<>());
    }

}
