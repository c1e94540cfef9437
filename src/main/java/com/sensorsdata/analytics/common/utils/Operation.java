/*
 * Lists permission operations, each with a numeric index and a label, and builds permission
 * strings from an id. Resource-scoped labels end in a colon and get the id, or '*' for ALL_DATA,
 * appended. NO_RESOURCE_OPT instead resolves the id to another operation's label through
 * PermissionConstant, which finds constants by their value. Results are cached per constant.
 */
package com.sensorsdata.analytics.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum Operation {
    NO_RESOURCE_OPT(0, ""),
    EVENT_OPT(1, "event:opt:"),
    DASHBOARD_GET(2, "dashboard:get:"),
    DASHBOARD_EDIT(3, "dashboard:edit:"),
    BOOKMARK_GET(4, "bookmark:get:"),
    BOOKMARK_EDIT(5, "bookmark:edit:"),
    SUPER_ADMIN(6, "super_admin_opt"),
    ADMIN(7, "admin_opt"),
    ANALYST(8, "analyst_opt"),
    INCREASABLE_ANALYST(9, "increasable_analyst_opt"),
    GUEST(10, "guest_opt"),
    DENY_USER_REPORT(11, "deny_user_report_opt"),
    DENY_USER_LIST(12, "deny_user_list"),
    DENY_HUE_QUERY(13, "deny_hue_query"),
    DENY_CSV_DOWNLOAD(14, "deny_csv_download");

    private int value;
    private String label;

    Operation(int value, String describe) {
        this.value = value;
        this.label = describe;
    }

    public int getValue() {
        return value;
    }

    public String getStr() {
        return label;
    }

    /**
     * An instance field, so every enum constant keeps its own cache from id to built string.
     */
    private Map<Integer, String> operationMap = new ConcurrentHashMap<>();

    public String getStrById(int id) {
        // If createPermissionById throws, nothing is stored and the exception reaches the caller.
        return operationMap.computeIfAbsent(id, integer -> createPermissionById(id));
    }

    private String createPermissionById(int id) {
        if (this.value == 0) {
            // Treats the id as an operation index: for example, id 6 gives 'super_admin_opt', and
            // an id outside 0 to 14 makes PermissionConstant throw.
            return PermissionConstant.getOperationByIndex(id).getStr();
        }
        // For example, DASHBOARD_GET with id 5 gives 'dashboard:get:5', and with ALL_DATA (-1)
        // gives 'dashboard:get:*'.
        if (id == PermissionConstant.ALL_DATA) {
            return label + "*";
        }
        return label + id;
    }
}
