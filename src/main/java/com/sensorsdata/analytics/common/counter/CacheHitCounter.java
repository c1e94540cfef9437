/*
 * Counts cache lookups and hits since a start time and prints them with a hit rate. A hit raises
 * both counts and a miss raises only the total, so the two increase methods are the only way
 * hitted can change without total. clear zeroes both counts and restarts the clock.
 */
package com.sensorsdata.analytics.common.counter;

import java.util.Date;

public class CacheHitCounter {
  long total;
  long hitted;
  Date startTime;
  String description;

  public CacheHitCounter(String description) {
    this.description = description;
    // Calls clear so a new counter starts at zero with startTime set to the moment of
    // construction.
    clear();
  }

  public String getDescription() {
    return description;
  }

  // 总的点击次数
  public long getTotal() {
    return total;
  }

  // 命中的次数
  public long getHitted() {
    return hitted;
  }

  // cache miss, total++
  public void miss() {
    total++;
  }

  // cache hit, total++, hitted++
  public void hit() {
    hitted++;
    total++;
  }

  // just force increase total
  public void increaseTotal(long increase) {
    total += increase;
  }

  // just force increase hitted
  public void increaseHitted(long increase) {
    hitted += increase;
  }

  // clear all number
  public void clear() {
    total = 0;
    hitted = 0;
    startTime = new Date();
  }

  // return count start time
  public Date since() {
    return startTime;
  }

  @Override
  public String toString() {
    StringBuffer out = new StringBuffer();
    out.append("{name:[");
    out.append(description);
    out.append("], hit:");
    out.append(String.valueOf(hitted));
    out.append(", total:");
    out.append(String.valueOf(total));
    out.append(", rate:");
    // With total 0 the divisor becomes 1, so an empty counter prints rate 0.0 instead of NaN; hit
    // 3 of total 4 prints 0.75.
    out.append((float) hitted / (total > 0 ? total : total + 1));
    out.append("}");
    return out.toString();
  }
}
