/*
 * Chooses whether a TpsCounter clears its counts on every report or only after an interval.
 */
package com.sensorsdata.analytics.common.counter;

/**
 * 管理TPS统计信息清零的办法
 */
public enum CounterResetPolicy {
  RESET_WHEN_REPORT, // 每次上报数据时都清0
  RESET_BY_INTERVAL, // 按照配置的时间间隔清0
}
