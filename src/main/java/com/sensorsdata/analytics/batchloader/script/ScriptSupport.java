/*
 * Holds process-wide static state, namely whether a usable script exists and its text, plus
 * helpers to build and run a JavaScript engine with it. initInDaemon reads the script from HDFS
 * and test-evaluates it in a throwaway engine, and only marks it usable and stores its text if
 * that succeeds; initInKafkaConsumerMapper sets the same state from values already passed in.
 * Callers then use createEngine, initEngine to evaluate the stored text, and convertData to invoke
 * convert_data(partition, data). Because the fields are static, any init call changes the
 * behaviour of every engine wrapper in the process.
 */
package com.sensorsdata.analytics.batchloader.script;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.io.IOException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脚本支持
 */
public class ScriptSupport {
    private static final Logger logger = LoggerFactory.getLogger(ScriptSupport.class);

    public static final String CONVERT_FUNCTION_NAME = "convert_data";

    private static boolean hasScriptFile = false;

    private static String scriptContent = "";


    public static boolean isHasScriptFile() {
        return hasScriptFile;
    }

    public static String getScriptContent() {
        return scriptContent;
    }

    /**
     * When hasFile is false only the flag is cleared; scriptContent keeps whatever text it held
     * before.
     */
    public static void initInKafkaConsumerMapper(boolean hasFile, String fileContent) throws IOException {
        hasScriptFile = hasFile;
        if (!hasFile) {
            return;
        }
        scriptContent = fileContent;
    }

    public static void initInDaemon(BatchLoaderConfigInfo config) throws IOException, ScriptException {
        String scriptHdfsPath = config.getKafkaConsumerScriptHdfsPath();
        // Every early return below sets hasScriptFile to false, so a missing path, missing file,
        // failed read or missing engine all disable scripting rather than failing startup.
        if (null == scriptHdfsPath) {
            logger.info("kafka consumer script path not specified in config.");
            hasScriptFile = false;
            return;
        }

        HDFSClient client = new HDFSClient();
        if (!client.exists(config.getKafkaConsumerScriptHdfsPath())) {
            // file not exists, no script
            hasScriptFile = false;
            logger.info("kafka consumer script hdfs file not exists. path={}", scriptHdfsPath);
            return;
        }

        String script = client.readWholeFile(scriptHdfsPath);
        if (null == script) {
            logger.error("kafka consumer script hdfs file read failure, got null. path={}", scriptHdfsPath);
            hasScriptFile = false;
            return;
        }

        // The script is evaluated once in a fresh engine purely as a check; syntax or top-level
        // runtime errors land in the catch and leave scripting off. scriptContent is updated only
        // on success, so a bad script never replaces the stored text.
        ScriptEngine engine = createEngine();
        if (null == engine) {
            logger.error("kafka consumer script engine not available, script won't be used. path={}", scriptHdfsPath);
            hasScriptFile = false;
            return;
        }
        try {
            engine.eval(script);
            logger.info("kafka consumer script GOOD! it will be used. path={}", scriptHdfsPath);
            hasScriptFile = true;
            scriptContent = script;
        } catch (ScriptException e) {
            logger.error("kafka consumer script BAD! it won't be used. path={}", scriptHdfsPath, e);
            hasScriptFile = false;
        }
    }

    public static void init4test(boolean hasFile, String fileContent) {
        hasScriptFile = hasFile;
        scriptContent = fileContent;
    }

    public static ScriptEngine createEngine() {
        // A new ScriptEngineManager is built per call, and getEngineByName returns null when no
        // engine is registered under that name, which every caller checks.
        return (new ScriptEngineManager()).getEngineByName("nashorn");
    }

    public static void initEngine(ScriptEngine engine) throws ScriptException {
        if (null == engine) {
            return;
        }
        // Skips evaluation only when scriptContent is null, which init4test can set.
        if (null == scriptContent) {
            return;
        }
        engine.eval(scriptContent);
    }

    public static String convertData(ScriptEngine engine, int kafkaPartition, String data) throws ScriptException {
        if (null == engine) {
            logger.error("no engine, can not run script, return original msg");
            return data;
        }
        // A script may legitimately lack convert_data; data then passes through unchanged instead
        // of raising an error.
        if (null == engine.get(CONVERT_FUNCTION_NAME)) {
            // script exists but user does not have convert function
            return data;
        }

        try {
            // The partition number is passed as the first argument and the raw message as the
            // second. The result is cast to String, so a script returning another type raises
            // ClassCastException rather than a ScriptException.
            Object result = ((Invocable) engine).invokeFunction(CONVERT_FUNCTION_NAME, kafkaPartition, data);
            if (null == result) {
                // A null return is turned into a ScriptException so callers see a failure instead
                // of passing null on as converted data.
                throw new ScriptException("script return null");
            }
            return (String) result;
        } catch (NoSuchMethodException e) {
            // should not occur, checked before
            logger.error("no top-level function {}, logic error.", CONVERT_FUNCTION_NAME);
        }
        // Reached only after a NoSuchMethodException, in which case the original data is returned.
        return data;
    }
}
