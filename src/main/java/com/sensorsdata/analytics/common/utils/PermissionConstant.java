/*
 * Holds permission label constants and a table that finds an Operation constant by its numeric
 * value. The table is filled once, when the class loads.
 */
package com.sensorsdata.analytics.common.utils;

/**
 * 权限细分,定义权限对应码
 */
public class PermissionConstant {

    public static final String ANALYST_OPT = "analyst_opt";
    public static final String ADMIN_OPT = "admin_opt";
    public static final String SUPER_ADMIN_OPT = "super_admin_opt";
    public static final String INCREASABLE_ANALYST_OPT = "increasable_analyst_opt";
    public static final String GUEST_OPT = "guest_opt";

    public static final String ALL_EVENT = "$Anything";
    /**
     * Operation turns this id into a '*' wildcard.
     */
    public static final int ALL_DATA = -1;

    private static Operation[] allOperations;

    static {
        Operation[] values = Operation.values();
        // Each value is used as an array index, so values must run from 0 to count-1. A larger
        // value throws at class load, and a duplicate overwrites an earlier constant.
        allOperations = new Operation[values.length];
        for (Operation operation : values) {
            allOperations[operation.getValue()] = operation;
        }
    }

    public static Operation getOperationByIndex(int index) {
        if (index < 0 || index >= allOperations.length) {
            throw new RuntimeException("There is no relevant operation for:[" + index + "]");
        }
        return allOperations[index];
    }
}
