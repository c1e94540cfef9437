/*
 * Handles a comma-separated string list argument: check only rejects null, serialize joins with
 * commas, and deserialize splits on them.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import shaded.com.google.common.base.Joiner;

public class StringListArg extends ArgDefinitionBase {

    @Override
    public ImmutablePair<Boolean, String> check(String arg) {
        if (null != arg) {
            return new ImmutablePair<>(true, "");
        } else {
            return new ImmutablePair<>(false, "null argument, string expected");
        }
    }

    public static String serialize(List<String> strList) {
        return Joiner.on(",").join(strList);
    }

    public static List<String> deserialize(String serialized) {
        List<String> strList = new ArrayList<>();
        // Adjacent or trailing commas yield no empty entries, so "a,,b," reads back as [a, b]. An
        // item that itself contains a comma does not survive a round trip.
        for (String str : StringUtils.split(serialized, ",")) {
            strList.add(str);
        }

        return strList;
    }
}
