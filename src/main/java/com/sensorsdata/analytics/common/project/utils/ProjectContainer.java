/*
 * Keeps one value per integer project id in a ConcurrentHashMap and exposes the usual map
 * operations over it. getOrEmpty falls back to emptyValue, which subclasses override to return an
 * immutable empty collection instead of null.
 */
package com.sensorsdata.analytics.common.project.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ProjectContainer<T> {
    private Map<Integer, T> map;

    public ProjectContainer() {
        this.map = new ConcurrentHashMap<>();
    }

    public T get(int projectId) {
        return this.map.get(projectId);
    }

    public T getOrEmpty(int projectId) {
        T ret = this.map.get(projectId);

        return ret == null ? emptyValue(): ret;
    }

    public void addKeyToSet(Set<Integer> keySet) {
        keySet.addAll(this.map.keySet());
    }

    protected T emptyValue() {
        return null;
    }

    /**
     * ConcurrentHashMap rejects null values, so put with null throws NullPointerException.
     */
    public void put(int projectId, T value) {
        this.map.put(projectId, value);
    }

    /**
     * keySet, entrySet and values return live views of the map, not copies.
     */
    public Set<Integer> keySet() {
        return map.keySet();
    }

    public Set<Map.Entry<Integer, T>> entrySet() {
        return map.entrySet();
    }

    public Collection<T> values() {
        return map.values();
    }

    public void clear() {
        this.map.clear();
    }

    public int size() {
        return this.map.size();
    }

    public void remove(Integer key) {
        this.map.remove(key);
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    /**
     * Atomic per project id: concurrent callers for the same id all get the one value created.
     */
    public T computeIfAbsent(Integer projectId, Function<? super Integer, ? extends T> mappingFunction) {
        return map.computeIfAbsent(projectId, mappingFunction);
    }


}
