/*
 * Two-level map from project id to key to value. Inner maps are created on first write through
 * newMapInstance, a ConcurrentSkipListMap here. That map keeps keys sorted, so it needs non-null
 * keys that can be compared with each other; subclasses override it for other orderings. Lookup,
 * remove, clear and containsKey treat a missing project as empty instead of failing.
 */
package com.sensorsdata.analytics.common.project.utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectMapContainer<KEY, VALUE> extends ProjectContainer<Map<KEY, VALUE>> {
    private static final Logger logger = LoggerFactory.getLogger(ProjectMapContainer.class);
    private String desc = "default";

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public VALUE get(int projectId, KEY key) {
        Map<KEY, VALUE> keyValueMap = get(projectId);
        if (keyValueMap == null) {
            return null;
        }

        return keyValueMap.get(key);
    }

    protected Map<KEY, VALUE> newMapInstance() {
       return new ConcurrentSkipListMap<>();
    }

    @Override
    protected Map<KEY, VALUE> emptyValue() {
        return Collections.emptyMap();
    }

    public void put(int projectId, KEY key, VALUE value) {
        // The outer computeIfAbsent creates the inner map at most once per project, even under
        // concurrent puts.
        Map<KEY, VALUE> map = computeIfAbsent(projectId, id -> newMapInstance());
        map.put(key, value);
    }

    public void clear(int projectId) {
        // Empties the inner map but leaves the project id registered.
        Map<KEY, VALUE> keyValueMap = get(projectId);
        if (keyValueMap == null) {
            return;
        }
        keyValueMap.clear();
    }

    public void remove(int projectId, KEY key) {
        Map<KEY, VALUE> keyValueMap = get(projectId);
        if (keyValueMap == null) {
            return;
        }
        keyValueMap.remove(key);
    }


    public boolean containsKey(int projectId, KEY key) {
        Map<KEY, VALUE> keyValueMap = get(projectId);
        if (keyValueMap == null) {
            return false;
        }

        return keyValueMap.containsKey(key);
    }

    @Override
    public Object clone(){
        // Always builds a plain ProjectMapContainer, even for a subclass, but fills it with maps
        // from this instance's newMapInstance; keys and values are shared, not copied.
        ProjectMapContainer<KEY, VALUE> clone = new ProjectMapContainer<>();
        for (Map.Entry<Integer, Map<KEY, VALUE>> kvEntry : this.entrySet()) {
            Map<KEY, VALUE> map = newMapInstance();
            for (Map.Entry<KEY, VALUE> entry : kvEntry.getValue().entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            clone.put(kvEntry.getKey(), map);
        }

        return clone;
    }

    public VALUE computeIfAbsent(int projectId, KEY key, Function<? super KEY, ? extends VALUE> mappingFunction) {
        Map<KEY, VALUE> map = computeIfAbsent(projectId, id -> newMapInstance());
        // The inner map's own computeIfAbsent supplies the value, so an existing entry is returned
        // untouched.
        return map.computeIfAbsent(key, mappingFunction);
    }


}
