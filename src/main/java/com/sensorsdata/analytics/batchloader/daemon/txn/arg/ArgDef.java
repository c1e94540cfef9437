/*
 * Holds shared argument definitions and the fixed signatures built from them. Each signature is an
 * ordered list in which position i says how the i-th string argument is checked by ArgParser.check
 * and read by the matching ArgParser getter.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArgDef {
    /**
     * The definitions keep no state, so one instance serves every position and every signature
     * that needs that kind.
     */
    static public final IntegerArg INT_ARG = new IntegerArg();
    static public final StringArg STRING_ARG = new StringArg();
    static public final KuduColPairArg KUDU_COL_PAIR_ARG = new KuduColPairArg();
    static public final StringListArg STRING_LIST_ARG = new StringListArg();
    static public final StringPairListArg STRING_PAIR_LIST_ARG = new StringPairListArg();

    static public final List<ArgDefinitionBase> ARG_LIST_EMPTY = new ArrayList<>();
    static public final List<ArgDefinitionBase> ARG_LIST_INT = Collections.singletonList(INT_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STR_STR = Arrays.asList(STRING_ARG, STRING_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STRPAIRLIST = Arrays.asList(STRING_PAIR_LIST_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STR = Collections.singletonList(STRING_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STRLIST = Collections.singletonList(STRING_LIST_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STR_STRLIST = Arrays.asList(STRING_ARG, STRING_LIST_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STRLIST_STR = Arrays.asList(STRING_LIST_ARG, STRING_ARG);

    /**
     * Order matters here: a plain string comes first, then a comma list, then a comma list with an
     * even item count.
     */
    static public final List<ArgDefinitionBase> ARG_LIST_STR_STRLIST_STRPAIRLIST =
            Arrays.asList(STRING_ARG, STRING_LIST_ARG, STRING_PAIR_LIST_ARG);

    static public final List<ArgDefinitionBase> ARG_LIST_STRLIST_STRLIST =
            Arrays.asList(STRING_LIST_ARG, STRING_LIST_ARG);

    /**
     * The first argument uses the name:typeIndex comma format and the second a plain comma list.
     */
    static public final List<ArgDefinitionBase> ARG_LIST_KUDU_STRLIST =
            Arrays.asList(KUDU_COL_PAIR_ARG, STRING_LIST_ARG);
}
