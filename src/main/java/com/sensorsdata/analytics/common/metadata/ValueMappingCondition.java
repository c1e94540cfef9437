/*
 * Int codes for the value-mapping state: unstable is 0, mapping is 1, no mapping is 2.
 */
package com.sensorsdata.analytics.common.metadata;

public class ValueMappingCondition {
    public static int UNSTABLE = 0;
    public static int MAPPING = 1;
    public static int NO_MAPPING = 2;
}
