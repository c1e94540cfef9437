/*
 * Builds and orders snapshot directory names made of three dash-separated parts: a short datetime,
 * an scnLow number and a sequence. makeSnapshotName produces such a name from a checkpoint
 * timestamp in milliseconds. compareSnapshotName orders names oldest first, comparing the parsed
 * time, then scnLow, then the plain string, with "initial" older than any other name.
 * sortSnapshotNames sorts a list in place with that comparison, so its oldest-first order follows
 * from it.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryNameComparator {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryNameComparator.class);

    public static String makeSnapshotName(long checkPointTimestamp) {
        String time = DateFormat.SHORT_DATETIME_FORMAT.format(checkPointTimestamp);
        // scnLow is always "0"
        String scnLow = "0";
        // The sequence part is the full millisecond value, so for a checkpoint of 1234 the name is
        // the short-format time, then "-0-1234".
        String seq = String.valueOf(checkPointTimestamp);
        return String.format("%s-%s-%s", time, scnLow, seq);
    }

    public static int compareSnapshotName(String directoryA, String directoryB) {
        int res;
        if (directoryA.equals("initial") && directoryB.equals("initial")) {
            res = 0;
            return res;
        }
        if (directoryB.equals("initial")) {
            res = 1; // A is newer than B
            return res;
        }
        if (directoryA.equals("initial")) {
            res = -1; // B is newer than A
            return res;
        }

        // splitPreserveAllTokens keeps empty tokens. A name whose first part does not parse as a
        // short datetime throws a RuntimeException naming both inputs. A name with no dash fails
        // on parts[1] with ArrayIndexOutOfBoundsException, and a non-numeric second part throws
        // NumberFormatException.
        String[] partsA = StringUtils.splitPreserveAllTokens(directoryA, "-");
        String[] partsB = StringUtils.splitPreserveAllTokens(directoryB, "-");
        long checkPointMsTimestampA = 0;
        long checkPointMsTimestampB = 0;
        try {
            checkPointMsTimestampA = DateTimeUtil.shortDatetimeStringToMsTimestamp(partsA[0]);
            checkPointMsTimestampB = DateTimeUtil.shortDatetimeStringToMsTimestamp(partsB[0]);
        } catch (ParseException e) {
            throw new RuntimeException(
                    String.format("bad directory name, a=[%s], b=[%s], exit now.", directoryA, directoryB));
        }

        long scnLowA = Long.valueOf(partsA[1]);
        long scnLowB = Long.valueOf(partsB[1]);

        long checkPointTimeDiffMs = checkPointMsTimestampA - checkPointMsTimestampB;
        long scnLowDiff = scnLowA - scnLowB;
        // Only the sign of each long difference is returned, so a large gap cannot overflow the
        // int result; any positive difference gives 1.
        if (checkPointTimeDiffMs != 0) {
            res = checkPointTimeDiffMs > 0 ? 1 : -1;
            return res;
        }

        if (scnLowDiff != 0) {
            res = scnLowDiff > 0 ? 1 : -1;
            return res;
        }

        // The final tie-break compares whole names as text, so digit count matters in the sequence
        // part: a name ending "-0-9" sorts after one ending "-0-10".
        res = directoryA.compareTo(directoryB);
        return res;
    }

    public static void sortSnapshotNames(List<String> directoryNameList) {
        Collections.sort(directoryNameList, DirectoryNameComparator::compareSnapshotName);
    }

}
