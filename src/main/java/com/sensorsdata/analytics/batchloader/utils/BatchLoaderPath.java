/*
 * Parses a project id from the part of a path after its last underscore, returning null when there
 * is no such part or it is not all digits.
 */
package com.sensorsdata.analytics.batchloader.utils;

import org.apache.commons.lang3.StringUtils;

public class BatchLoaderPath {
  private static final String UNDERSCORE = "_";

  /**
   * 从项目路径获取项目Id，取最后一个下划线之后的数字部分
   *
   * @param projectPath 项目路径
   * @return project id，无法解析时返回 null
   */
  public static Integer projectPathToProjectId(String projectPath) {
    // StringUtils.split drops empty tokens, so "proj__12" gives ["proj", "12"] and yields 12,
    // while a path without an underscore gives one part and returns null.
    String[] parts = StringUtils.split(projectPath, UNDERSCORE);
    if (parts.length < 2) {
      return null;
    }

    String projectStr = parts[parts.length - 1];
    // "abc_x1" fails this check and returns null.
    if (StringUtils.isNumeric(projectStr)) {
      return Integer.valueOf(projectStr);
    }
    return null;
  }
}
