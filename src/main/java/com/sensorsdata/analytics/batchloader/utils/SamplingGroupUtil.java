/*
 * Maps a distinct-id hash to one of 64 sampling groups, and writes or parses a group range in file
 * names of the form prefix-SG-start-end.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.parquet.index.SamplingGroupRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 根据 distinct id 正整数 hash 计算采样组的工具
 * </p>
 */
public class SamplingGroupUtil {

  private static final Logger logger = LoggerFactory.getLogger(SamplingGroupUtil.class);

  private SamplingGroupUtil() {

  }

  /***
   * distinct id 正整数转换为采样组
   */
  public static int calcSamplingGroup(long distinctIdHashPositiveInteger) {
    //  取模结果转换为非负数
    return (int) (((distinctIdHashPositiveInteger % 64L) +
        64L) %
        64L);
  }

  /**
   * 从文件名中获取采样组信息
   */
  public static SamplingGroupRange getSamplingGroupRangeFromFileName(String name) {
    // Only the last three dash-separated parts are read, so the prefix may contain dashes. For
    // example, "part-1-SG-0-31" gives range 0 to 31, while non-numeric bounds or a marker other
    // than SG give null.
    String[] lists = name.split("-");
    if (lists.length < 3) {
      logger.warn("Invalid finaname. filename = {}", name);
      return null;
    }
    String t = lists[lists.length - 3];
    try {
      int start = Integer.parseInt(lists[lists.length - 2]);
      int end = Integer.parseInt(lists[lists.length - 1]);
      if (t.equals("SG")) {
        return new SamplingGroupRange(start, end);
      }
    } catch (NumberFormatException e) {
      logger.warn("Unrecognized format", e);
    }
    return null;
  }

  public static String getFileNameWithSGRange(String prefix, int start, int end) {
    // Produces the form the parser above reads back: ("f", 0, 31) gives "f-SG-0-31".
    return String.format("%s-SG-%d-%d", prefix, start, end);
  }
}
