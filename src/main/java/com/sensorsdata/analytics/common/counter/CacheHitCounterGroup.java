/*
 * Keeps one CacheHitCounter per key, created on first use with the key as its description, and
 * prints them all in one string. The counters themselves have no locking, so every public method
 * here is synchronized on the group. Counters reached only through this class are therefore
 * updated under this single lock.
 */
package com.sensorsdata.analytics.common.counter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheHitCounterGroup {
  private static final Logger logger = LoggerFactory.getLogger(CacheHitCounterGroup.class);

  String groupDescription;

  Map<String, CacheHitCounter> counterGroup;

  public CacheHitCounterGroup(String groupDescription) {
    this.groupDescription = groupDescription;
    this.counterGroup = new HashMap<String, CacheHitCounter>();
  }

  /**
   * Looks up the counter for a key and creates it when the key is absent. The put runs on every
   * call and stores an existing counter back unchanged. Callers hold the group lock, which the
   * plain HashMap relies on.
   */
  private CacheHitCounter getCounter(String key) {
    CacheHitCounter counter = counterGroup.get(key);
    if (null == counter) {
      counter = new CacheHitCounter(key);
    }

    counterGroup.put(key, counter);
    return counter;
  }

  public synchronized void missByKey(String key) {
    getCounter(key).miss();
  }

  public synchronized void hitByKey(String key) {
    getCounter(key).hit();
  }

  // just force increase total
  public synchronized void increaseTotalByKey(String key, long increase) {
    getCounter(key).increaseTotal(increase);
  }

  // just force increase hitted
  public synchronized void increaseHittedByKey(String key, long increase) {
    getCounter(key).increaseHitted(increase);
  }

  @Override
  public synchronized String toString() {
    StringBuffer out = new StringBuffer();

    out.append("{desc: [");
    out.append(groupDescription);

    out.append("], counters: [");
    // Counters appear in HashMap iteration order, which does not follow insertion order. Every
    // entry, the last one included, is followed by ", ".
    Iterator<Map.Entry<String, CacheHitCounter>> iter = counterGroup.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, CacheHitCounter> counterInfoEntry = iter.next();
      out.append(counterInfoEntry.getValue().toString());
      out.append(", ");
    }

    out.append("]}");
    return out.toString();
  }
};
