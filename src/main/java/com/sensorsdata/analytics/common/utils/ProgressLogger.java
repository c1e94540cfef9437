/*
 * Draws a one-line text progress bar on standard output and redraws it in place with a carriage
 * return. The constructor pads a label to a quarter of the shared terminal width and sizes the bar
 * from what is left. showProgress redraws at most once a second, and endProgress draws the bar as
 * complete and ends the line. init changes the width only for loggers created after it.
 */
package com.sensorsdata.analytics.common.utils;

import java.util.Arrays;

public class ProgressLogger {

  public static final int NORMAL_TYPE = 0;
  public static final int SLASH_TYPE = 1;

  private static final int CONFORT_BLANK = 10;
  /**
   * Shared by every instance and read only in the constructor.
   */
  private static int terminalWidth = 100;
  private long wholeProgress;
  private int fullLength;
  private String startField;
  private long lastTime;
  private int showType;

  public static void init(int width) {
    terminalWidth = width;
  }

  public ProgressLogger(long wholeProgress) {
    this(wholeProgress, "progressing");
  }

  public ProgressLogger(long wholeProgress, String startField) {
    this(wholeProgress, startField, NORMAL_TYPE);
  }

  public ProgressLogger(long wholeProgress, String startField, int showType) {
    this.wholeProgress = wholeProgress;
    int startBlank = terminalWidth / 4;
    if (startField == null || startField.length() == 0) {
      // do nothing
    } else {
      // For example, width 100 gives a 25-column label area, so 'loading' (7 chars) gets ':' and
      // 17 spaces. A label of 24 chars or more gets ': ' and widens the area to fit.
      int blankNum = startBlank - startField.length();
      if (blankNum < 2) {
        this.startField = startField + ": ";
        startBlank = startField.length() + 2;
      } else {
        char[] blankArray = new char[blankNum - 1];
        Arrays.fill(blankArray, ' ');
        this.startField = startField + ":" + new String(blankArray);
      }
    }
    switch (showType) {
      case SLASH_TYPE:
        int wholeLen = String.valueOf(wholeProgress).length();
        // Leaves room for an eighth of the width and for ' current/whole' sized from the digits of
        // whole. For example, width 100, area 25 and whole 1000 give 100-25-12-9 = 54 columns.
        this.fullLength = terminalWidth - startBlank - (terminalWidth / 8) - (wholeLen * 2 + 1);
        break;
      default:
        // Reserves 7 columns for the percentage suffix; width 100 and area 25 give 56.
        this.fullLength = terminalWidth - startBlank - (terminalWidth / 8) - 7;
        break;
    }
    this.showType = showType;
    this.lastTime = System.currentTimeMillis();
  }

  public void showProgress(long currentProgress) {
    long currTime = System.currentTimeMillis();
    // A call within a second of the last draw, or of construction, prints nothing.
    if (currTime - this.lastTime < 1 * 1000) {
      return;
    }
    this.lastTime = currTime;
    System.out.print('\r');
    System.out.print(this.startField + renderProgress(currentProgress));
  }

  public void endProgress() {
    this.lastTime = System.currentTimeMillis();
    System.out.print('\r');
    System.out.println(this.startField + renderProgress(this.wholeProgress));
  }

  private String renderProgress(long currentProgress) {
    double currentRate = (double) currentProgress / this.wholeProgress;
    // The rate is capped so that progress past the total still fills the bar exactly.
    if (currentRate > 1.0) {
      currentRate = 1.0;
    }
    // For example, 54 columns at 30% gives 16 '#' marks.
    int len = (int) (this.fullLength * currentRate);
    switch (showType) {
      case SLASH_TYPE:
        return renderBar(len) + String.format(" %d/%d", currentProgress, this.wholeProgress);
      default:
        return renderBar(len) + String.format(" %.2f%%", currentRate * 100);
    }
  }

  private String renderBar(int len) {
    StringBuilder barBuilder = new StringBuilder();
    barBuilder.append("[");
    for (int i = 1; i <= this.fullLength; i++) {
      if (i <= len) {
        barBuilder.append("#");
      } else {
        barBuilder.append(" ");
      }
    }
    barBuilder.append("]");
    return barBuilder.toString();
  }
}
