/*
 * Runs an external command and returns what it printed.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import java.io.ByteArrayOutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

public class ExecUtil {
    public static String execToString(String cmd) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CommandLine cmdLine = CommandLine.parse(cmd);
        DefaultExecutor executor = new DefaultExecutor();
        // Standard output and standard error are both pumped into the same buffer. execute blocks
        // until the process ends and throws on a non-zero exit.
        executor.setStreamHandler(new PumpStreamHandler(outputStream));
        executor.execute(cmdLine);
        return outputStream.toString();
    }

    public static void main(String[] args) throws Exception {
        // The whole command must be passed as the last argument, quoted as one string.
        String cmd = args[args.length - 1];
        String output = execToString(cmd);
        System.out.println("[output:");
        System.out.println(output);
        System.out.println("]");
    }
}
