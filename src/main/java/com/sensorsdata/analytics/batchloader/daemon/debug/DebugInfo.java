/*
 * Builds diagnostic strings: a timestamped dump of the current thread's stack together with a
 * caller hint, and names made distinct per project by appending the current millisecond time.
 */
package com.sensorsdata.analytics.batchloader.daemon.debug;

import com.sensorsdata.analytics.common.db.bean.ProjectBean;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.joda.time.DateTime;

public class DebugInfo {
  public static String stackAndTime(String hint) {
    // A null hint becomes empty, so the text never shows the word "null".
    if (null == hint) hint = "";
    StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();

    return "date="
        + (new DateTime().toString())
        + "\n"
        + hint
        + "\n\nstacktrace=\n"
        + stackTraceToString(traceElements);
  }

  public static String stackTraceToString(StackTraceElement[] traceElements) {
    StringWriter sw = new StringWriter();
    printStackElements(traceElements, new PrintWriter(sw));
    return sw.toString();
  }

  private static void printStackElements(StackTraceElement[] traceElements, PrintWriter writer) {
    for (StackTraceElement se : traceElements) writer.println(se);
  }

  public static String uniqueName(String hint, ProjectBean project) {
    // For example, hint "dump" with project id 7 at millisecond 1234 gives "dump_p7_1234". Two
    // calls in the same millisecond return the same name.
    return hint + "_p" + project.getId() + "_" + System.currentTimeMillis();
  }

  public static String uniqueName(String hint, int projectId) {
    return hint + "_p" + projectId + "_" + System.currentTimeMillis();
  }
}
