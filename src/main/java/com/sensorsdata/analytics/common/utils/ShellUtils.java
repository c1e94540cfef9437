/*
 * Runs a bash command line as a child process, captures its stdout and stderr through
 * SubProccessUtils while it runs, logs both after exit, and turns a non-zero exit code into an
 * exception.
 */
package com.sensorsdata.analytics.common.utils;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellUtils {
    private static final Logger logger = LoggerFactory.getLogger(ShellUtils.class);

    /**
     * Seconds to wait for the output copies after the process has exited.
     */
    private static final int OUTPUT_WAIT_SEC = 10;

    /**
     * Runs the command line with bash, adding env to the inherited environment. Output is logged;
     * a non-zero exit code throws.
     */
    public static void call(String commandLine, Map<String, String> env) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", "-c", commandLine);
        // env adds to or overrides inherited variables but cannot remove one; a null map throws
        // NullPointerException.
        builder.environment().putAll(env);
        logger.info("run command: {}", commandLine);
        Process process = builder.start();
        // Capture is set up before waitFor, since a child that fills an unread pipe can stall and
        // never exit.
        Pair<SubProccessUtils.OutputContext, SubProccessUtils.OutputContext> outputs =
                SubProccessUtils.getAutoPreservedOutputStream(process);
        int exitCode = process.waitFor();
        // The waits come after exit so capture can finish output still in flight; each one is
        // bounded by OUTPUT_WAIT_SEC.
        outputs.getLeft().waitUntilFinish(OUTPUT_WAIT_SEC);
        outputs.getRight().waitUntilFinish(OUTPUT_WAIT_SEC);
        logger.info("command exit code={}, stdout=[{}], stderr=[{}]", exitCode,
                outputs.getLeft().getStream().toString(), outputs.getRight().getStream().toString());
        if (exitCode != 0) {
            // The message holds the command but not the output, which only the log line above
            // shows.
            throw new Exception(String.format("command failed, exitCode=%d, command=%s", exitCode, commandLine));
        }
    }
}
