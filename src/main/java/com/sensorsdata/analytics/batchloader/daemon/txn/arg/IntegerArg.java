/*
 * Validates decimal integer arguments and converts them to and from strings.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class IntegerArg extends ArgDefinitionBase {

    @Override
    public ImmutablePair<Boolean, String> check(String arg) {
        if (null == arg) {
            return new ImmutablePair<>(false, "null argument, number expected");
        }

        // isNumeric accepts digits only, so "-5" and "+5" fail here. A digit string past Integer
        // range such as "3000000000" passes, yet makes deserialize throw NumberFormatException.
        if (StringUtils.isNumeric(arg)) {
            return new ImmutablePair<>(true, "");
        } else  {
            return new ImmutablePair<>(false, "not in numeric format, number expected");
        }
    }

    public static String serialize(Integer o) {
        return String.valueOf(o);
    }

    public static Integer deserialize(String str) {
        return Integer.valueOf(str);
    }
}
