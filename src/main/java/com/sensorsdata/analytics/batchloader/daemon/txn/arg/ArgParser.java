/*
 * Validates a list of string arguments against a signature, then reads each one back by position
 * as a typed value. Callers run the static check first. The constructor stores both lists without
 * validating, and each getter converts its string directly, throwing on malformed input.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import com.sensorsdata.analytics.common.DataType;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ArgParser {
    private final List<ArgDefinitionBase> def;
    private final List<String> arg;

    /**
     * Stops at the first failure and returns that definition's result unchanged. For example, two
     * definitions with three arguments give (false, "2 arg expected, 3 got") before any argument
     * is looked at.
     */
    public static ImmutablePair<Boolean, String> check(List<ArgDefinitionBase> def, List<String> arg){
        if (def.size() != arg.size()) {
            return new ImmutablePair<>(false,
                    String.format("%d arg expected, %d got", def.size(), arg.size()));
        }

        for (int i = 0; i < def.size(); ++i) {
            ArgDefinitionBase d = def.get(i);
            String a = arg.get(i);

            if (null == d) {
                return new ImmutablePair<>(false, "null definition got.");
            }
            ImmutablePair<Boolean, String> result = d.check(a);
            if (!result.getLeft()) {
                return result;
            }
        }

        return new ImmutablePair<>(true, "");
    }

    public ArgParser(List<ArgDefinitionBase> def, List<String> arg) {
        this.def = def;
        this.arg = arg;
    }

    public Integer getAsInt(int i) {
        return IntegerArg.deserialize(arg.get(i));
    }

    /**
     * No definition in ArgDef covers longs, so the string goes straight to Long.valueOf.
     */
    public Long getAsLong(int i) {
        return Long.valueOf(arg.get(i));
    }

    public String getAsString(int i) {
        return arg.get(i);
    }

    public List<ImmutablePair<String, DataType>> getAsKuduColPair(int i) throws IOException {
        return KuduColPairArg.deserialize(arg.get(i));
    }

    public List<String> getAsStringList(int i) throws IOException {
        return StringListArg.deserialize(arg.get(i));
    }

    public List<ImmutablePair<String, String>> getAsStringPairList(int i) throws IOException {
         return StringPairListArg.deserialize(arg.get(i));
    }
}
