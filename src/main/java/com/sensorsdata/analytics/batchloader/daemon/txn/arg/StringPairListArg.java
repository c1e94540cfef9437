/*
 * Encodes a list of string pairs as one flat comma list, left then right for each pair, and reads
 * it back by taking tokens two at a time.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import shaded.com.google.common.base.Joiner;

public class StringPairListArg extends ArgDefinitionBase {

    @Override
    public ImmutablePair<Boolean, String> check(String arg) {
        if (null != arg) {
            // Counts tokens the same way deserialize splits them, so an odd count, which would
            // leave a left value with no right, is refused. For example, "k1,v1,k2" has length 3
            // and fails.
            int length = StringUtils.split(arg, ",").length;
            if (length % 2 != 0) {
                return new ImmutablePair<>(false, "split by comma got odd number length=" + length);
            }
            else {
                return new ImmutablePair<>(true, "");
            }
        } else {
            return new ImmutablePair<>(false, "null argument, string expected");
        }
    }

    public static String serialize(List<ImmutablePair<String, String>> strPairList) {
        List<String> args = new ArrayList<>();
        for (ImmutablePair<String, String> pair : strPairList) {
            args.add(pair.getLeft());
            args.add(pair.getRight());
        }

        return Joiner.on(",").join(args);
    }

    public static List<ImmutablePair<String, String>> deserialize(String serialized) {
        List<ImmutablePair<String, String>> strPairList = new ArrayList<>();
        String[] split = StringUtils.split(serialized, ",");
        // Relies on the even token count that check enforces; "k1,v1,k2,v2" gives (k1, v1) and
        // (k2, v2).
        for (int i = 0; i < split.length; i += 2) {
            ImmutablePair<String, String> pair = new ImmutablePair<>(split[i], split[i+1]);
            strPairList.add(pair);
        }

        return strPairList;
    }
}
