/*
 * Wraps one script engine tied to a single Kafka partition. init records the partition and, only
 * when ScriptSupport reports a usable script, builds an engine, evaluates the shared script text
 * into it and checks that convert_data is defined. convertData returns the input unchanged unless
 * all three of those steps succeeded; otherwise it delegates to ScriptSupport.convertData with the
 * stored partition. init must be called first, or every call passes data through as is.
 */
package com.sensorsdata.analytics.batchloader.script;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEngineWrapper {
  private static final Logger logger = LoggerFactory.getLogger(ScriptEngineWrapper.class);
  private ScriptEngine engine = null;
  private int kafkaPartition;
  private boolean hasConvertFunction = false;

  public void init(int kafkaPartition) throws ScriptException {
    this.kafkaPartition = kafkaPartition;
    // The partition is stored before this check, so a wrapper without a script still knows its
    // partition even though it will never use it.
    if (!ScriptSupport.isHasScriptFile()) {
      return;
    }

    engine = ScriptSupport.createEngine();
    if (null == engine) {
      logger.error("can not create script engine.");
      hasConvertFunction = false;
      return;
    }
    ScriptSupport.initEngine(engine);

    // engine.get looks up the top-level binding the evaluated script created; null means the
    // script defines no such name.
    if (null == engine.get(ScriptSupport.CONVERT_FUNCTION_NAME)) {
      logger.error("can not find convert function [{}].", ScriptSupport.CONVERT_FUNCTION_NAME);
      hasConvertFunction = false;
    } else {
      hasConvertFunction = true;
    }
  }

  public String convertData(String data) throws ScriptException {
    if (!ScriptSupport.isHasScriptFile() || engine == null || !hasConvertFunction) {
      return data;
    }
    return ScriptSupport.convertData(engine, kafkaPartition, data);
  }
}
