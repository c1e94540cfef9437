/*
 * Accumulates success and failure counts over a window that starts at lastReportTime, turns them
 * into per-second rates in a report, and can throttle a caller to a target rate. A counter can
 * forward every count to a parent; the static per-minute counter does this to the per-10-minute
 * one, so one call updates both. When a report is taken, the counter resets according to its
 * CounterResetPolicy. All public methods are synchronized per instance.
 */
package com.sensorsdata.analytics.common.counter;

import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 有全局的按分钟和按10分钟统计的TpsCounter 简单变量，必须通过同步来避免多线程导致的不同步
 */
public class TpsCounter {
  private static final Logger logger = LoggerFactory.getLogger(TpsCounter.class);

  private String description; // TpsCounter描述
  private long total; // 一共的累计值
  private long failed; // 失败总数
  private Date lastReportTime; // 最后一次输出结果的时间
  private TpsCounter parentCounter; // 父亲TpsCounter，父的统计周期一般比当前TPS大
  private CounterResetPolicy resetPolicy; // 重置统计信息的办法

  /**
   * Read only under RESET_BY_INTERVAL. The two-argument constructor fixes it at 60000 ms.
   */
  private long resetIntervalMs;

  public static TpsCounter globalTpsCounterByMinute =
      new TpsCounter("global tps - per minute", CounterResetPolicy.RESET_BY_INTERVAL, 60000);
  public static TpsCounter globalTpsCounterBy10Minute =
      new TpsCounter("global tps - per 10 minute", CounterResetPolicy.RESET_BY_INTERVAL, 10 * 60000);

  static {
    // From here on, every success or fail on the per-minute counter also lands in the 10-minute
    // counter.
    globalTpsCounterByMinute.setParent(globalTpsCounterBy10Minute);
  }

  public TpsCounter(String description, CounterResetPolicy resetPolicy, long resetIntervalMs) {
    this.description = description;
    this.parentCounter = null;

    this.resetPolicy = resetPolicy;
    this.resetIntervalMs = resetIntervalMs;

    reset();
  }

  public TpsCounter(String description, CounterResetPolicy resetPolicy) {
    this.description = description;
    this.parentCounter = null;

    this.resetPolicy = resetPolicy;
    this.resetIntervalMs = 60000;

    reset();
  }

  public synchronized void setParent(TpsCounter parent) {
    this.parentCounter = parent;
  }

  public synchronized void success(long add) {
    total += add;

    if (null != parentCounter) {
      // The parent is updated while this counter's lock is still held, so a child's lock is always
      // taken before its parent's.
      parentCounter.success(add);
    }
  }

  public synchronized void fail(long add) {
    total += add;
    failed += add;

    if (null != parentCounter) {
      parentCounter.fail(add);
    }
  }

  public synchronized void reset() {
    total = 0;
    failed = 0;

    // This timestamp starts the window that buildReport and sleepToBalanceTps measure from, so it
    // moves only on reset.
    lastReportTime = new Date();
  }

  /**
   * both according to reset policy and interval
   */
  public synchronized String getReportAndResetIfPossible() {
    // The report is built before any reset, so it describes the window that is ending.
    String report = buildReport();

    // RESET_WHEN_REPORT
    if (resetPolicy.equals(CounterResetPolicy.RESET_WHEN_REPORT)) {
      reset();
    }

    // RESET_BY_INTERVAL
    if (resetPolicy.equals(CounterResetPolicy.RESET_BY_INTERVAL)) {
      Date now = new Date();
      long passedMs = DateTimeUtil.getDateDiff(lastReportTime, now, TimeUnit.MILLISECONDS);
      // With a 60000 ms interval and 45000 ms passed, nothing resets, and the next report covers
      // the same window extended. With 61000 ms passed, the counts clear.
      if (passedMs > resetIntervalMs) {
        reset();
      }
    }

    return report;
  }

  /**
   * Sleeps until the count fits the limit. For example, total 500 after 250 ms gives a realTps of
   * 2000; with a limit of 1000 the ideal elapsed time is 500 ms, so the thread sleeps 250 ms. A
   * limit of 0 or less is treated as 1.
   */
  public synchronized void sleepToBalanceTps(long tpsLimit) throws InterruptedException {
    Date now = new Date();
    long realPassedMs = DateTimeUtil.getDateDiff(lastReportTime, now, TimeUnit.MILLISECONDS);
    // A zero-length window uses 1 ms as the divisor to avoid dividing by zero.
    float realTps = (float) (total * 1000) / (float) (realPassedMs > 0 ? realPassedMs : 1);

    if (realTps < tpsLimit) {
      return;
    } else {
      long idealPassedMs = (long) ((float) (total * 1000) / (float) (tpsLimit > 0 ? tpsLimit : 1));
      long additionalSleepMs = idealPassedMs - realPassedMs;
      if (additionalSleepMs > 0) {
        logger.debug("Sleep to balance tps, idealPassedMs={}, realPassedMs={}, additionalSleepMs={}", idealPassedMs,
            realPassedMs, additionalSleepMs);
        // The monitor stays held during the sleep, so other synchronized calls on this counter
        // wait until it ends.
        Thread.sleep(additionalSleepMs);
      }
    }
  }

  private String buildReport() {
    Date currentTime = new Date();
    long passedMs = DateTimeUtil.getDateDiff(lastReportTime, currentTime, TimeUnit.MILLISECONDS);

    // Rates scale counts to per second, so 30 successes over 1500 ms give totalTps 20.0.
    float totalTps = (float) (total * 1000) / (float) (passedMs > 0 ? passedMs : 1);
    float failedTps = (float) (failed * 1000) / (float) (passedMs > 0 ? passedMs : 1);
    float failRate = (float) failed / (float) (total > 0 ? total : 1);

    StringBuffer out = new StringBuffer();
    out.append("{");
    out.append("desc:[");
    out.append(description);
    out.append("], since: [");
    out.append(lastReportTime.toString());
    out.append("] to [");
    out.append(currentTime.toString());
    out.append("] delta = [");
    out.append(String.valueOf(passedMs));
    out.append(" ms],");
    out.append("totalTps = ");
    out.append(totalTps);
    out.append(", ");
    out.append("failedTps = ");
    out.append(failedTps);
    out.append(", ");
    out.append("total = ");
    out.append(String.valueOf(total));
    out.append(", ");
    out.append("failed = ");
    out.append(String.valueOf(failed));
    out.append("}");
    return out.toString();
  }
}
