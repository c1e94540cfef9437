/*
 * Turns a JSON string of the form {"params":[...]} into the argument array passed to maintenance
 * jobs, returning an empty array for null or empty input.
 */
package com.sensorsdata.analytics.maintenance.utils;

import com.sensorsdata.analytics.common.Constants;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;

public class JobParameters {
  private static final Logger logger = LoggerFactory.getLogger(JobParameters.class);

  /**
   * 用于解析 Params 参数，格式:{"params":["--param1", "param1_content", "--param2", "param2_content"]}
   *
   * @return String[]
   */
  public static String[] parseParameters(String parameter) throws IOException {
    if (parameter == null || parameter.isEmpty()) {
      return new String[0];
    }

    logger.info("start to parse parameters: {}", parameter);
    JsonNode jsonNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(parameter);

    // If the object has no "params" field, params is null and params.size() throws
    // NullPointerException; each element becomes text through asText, so numbers come out in their
    // string form.
    JsonNode params = jsonNode.get("params");

    String[] arr = new String[params.size()];
    for (int i = 0; i < params.size(); ++i)
      arr[i] = params.get(i).asText();
    return arr;
  }
}
