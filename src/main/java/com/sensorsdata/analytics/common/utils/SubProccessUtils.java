/*
 * Captures a child process's stdout and stderr in memory buffers. getAutoPreservedOutputStream
 * starts one copying thread per stream through inheritIO and returns an OutputContext for each.
 * Each context pairs the buffer with a flag that its thread sets when it stops. Callers poll
 * isFinished or waitUntilFinish before reading a buffer in full.
 */
package com.sensorsdata.analytics.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class SubProccessUtils {
    public static class OutputContext {
        ByteArrayOutputStream stream;
        AtomicBoolean doneFlag;
        public OutputContext(AtomicBoolean doneFlag, ByteArrayOutputStream stream) {
            this.doneFlag = doneFlag;
            this.stream = stream;
        }

        public ByteArrayOutputStream getStream() {
            return stream;
        }

        public AtomicBoolean getDoneFlag() {
            return doneFlag;
        }

        public boolean isFinished() {
            return doneFlag.get();
        }

        public boolean waitUntilFinish(int timeOutSec) {
            // Checks the flag once per second, up to timeOutSec times, so timeOutSec 3 gives three
            // checks; a value of zero or less returns false without checking.
            while (timeOutSec > 0) {
                if (isFinished()) {
                    return true;
                }
                timeOutSec--;
                Timer.sleepSec(1);
            }
            return false;
        }
    }

    public static void inheritIO(final InputStream src, final ByteArrayOutputStream dest, final AtomicBoolean doneFlag) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Scanner sc = new Scanner(src);
                    PrintStream ps = new PrintStream(dest);
                    while (sc.hasNextLine()) {
                        // Lines are rewritten with println, so the line separators in the buffer
                        // are the platform's and not necessarily the child's.
                        ps.println(sc.nextLine());
                    }
                    ps.flush();
                } finally {
                    // Set in finally so that waiters see completion even when reading the stream
                    // throws.
                    doneFlag.set(true);
                }
            }
        }).start();
    }

    public static Pair<OutputContext, OutputContext> getAutoPreservedOutputStream(Process process) {
        ByteArrayOutputStream bosStdout = new ByteArrayOutputStream();
        ByteArrayOutputStream bosStderr = new ByteArrayOutputStream();
        AtomicBoolean stdoutDoneFlag = new AtomicBoolean(false);
        AtomicBoolean stderrDoneFlag = new AtomicBoolean(false);

        // Both streams are drained at the same time on separate threads, so a child that fills one
        // pipe is not blocked while the other is read.
        inheritIO(process.getInputStream(), bosStdout, stdoutDoneFlag);
        inheritIO(process.getErrorStream(), bosStderr, stderrDoneFlag);

        return new ImmutablePair(new OutputContext(stdoutDoneFlag, bosStdout),
                new OutputContext(stderrDoneFlag, bosStderr));
    }


}
