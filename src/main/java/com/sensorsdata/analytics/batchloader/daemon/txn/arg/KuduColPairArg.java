/*
 * Validates, writes and reads a comma list of column name and type pairs. Each item is written as
 * name:typeIndex, where the index comes from DataType.getIndex and is turned back with
 * DataType.fromInt. check and deserialize split the string by the same rules.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import com.sensorsdata.analytics.common.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import shaded.com.google.common.base.Joiner;

public class KuduColPairArg extends ArgDefinitionBase {

    @Override
    public ImmutablePair<Boolean, String> check(String prep) {
        if (null == prep) {
            return new ImmutablePair<>(false, "null argument, number expected");
        }

        // Spaces are refused rather than trimmed, so "a: 3" fails instead of producing an index
        // with a blank.
        if (StringUtils.contains(prep, " ")) {
            return new ImmutablePair<>(false, "whitespace not permitted in KuduColPair format arg");
        }

        // StringUtils.split drops empty tokens, so "a:1,,b:2" is read as two items and "a::1"
        // splits into [a, 1] and is accepted.
        for (String item : StringUtils.split(prep, ",")) {
            String[] p = StringUtils.split(item, ":");

            if (2 != p.length) {
                return new ImmutablePair<>(false, "bad kudu col pair format, item=[" + item + "]");
            }

            if (!StringUtils.isNumeric(p[1])) {
                return new ImmutablePair<>(false, "bad kudu col pair format, item=[" + item + "], sencond part is not numeric");
            }
        }

        return new ImmutablePair<>(true, "");
    }

    public static String serialize(List<ImmutablePair<String, DataType>> kuduCols) {
        // For example, a column "age" whose type has index 3 becomes "age:3", and several pairs
        // are joined with commas.
        return Joiner.on(",").join(
                kuduCols.stream().map(p -> p.getLeft() + ":" + p.getRight().getIndex()).collect(Collectors.toList()));
    }

    public static List<ImmutablePair<String, DataType>> deserialize(String prep) throws IOException{
        List<ImmutablePair<String, DataType>> kuduCol = new ArrayList<>();

        for (String item : StringUtils.split(prep, ",")) {
            String[] p = StringUtils.split(item, ":");

            if (2 != p.length) {
                throw new IOException("bad kudu add col arg format, item=[" + item + "]");
            }

            DataType type = DataType.fromInt(Integer.valueOf(p[1]));

            kuduCol.add(new ImmutablePair<>(p[0], type));
        }

        return kuduCol;
    }
}
