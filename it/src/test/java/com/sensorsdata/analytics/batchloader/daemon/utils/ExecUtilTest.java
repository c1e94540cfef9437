/*
 * Runs ExecUtil.main with shell command strings while System.out is swapped for an in-memory
 * buffer, then checks the printed blocks. A failing command must surface as an ExecuteException
 * that carries the command's exit code.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.exec.ExecuteException;
import org.junit.Test;

/**
 * ExecUtil through its main: the output of the command (stdout and stderr) is printed; a non-zero exit throws.
 */
public class ExecUtilTest {
    @Test
    public void printsTheOutputAndThrowsOnAFailedCommand() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 here match the UTF-8 decode of the buffer below, so nothing printed
        // is left unflushed.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ExecUtil.main(new String[] {"ignored", "echo hello"});
            // java -version writes to stderr.
            ExecUtil.main(new String[] {java + " -version"});
        } finally {
            // Restored in finally so that later code prints to the real console even when main
            // throws.
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // The first printed block must be the echo output alone, and a second block must follow
        // it.
        assertTrue(text, text.startsWith("[output:\nhello\n\n]\n[output:\n"));
        // The version text comes from the child's stderr, so this proves stderr is printed as
        // well.
        assertTrue(text, text.contains("version \"" + System.getProperty("java.specification.version")));

        try {
            ExecUtil.main(new String[] {"ls /nonexistent"});
            throw new AssertionError("no exception");
        } catch (ExecuteException e) {
            // ls exits with 2 when it cannot access the path it is given.
            assertEquals(2, e.getExitValue());
        }
    }
}
