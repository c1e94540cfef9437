/*
 * Holds the string names under which functions are looked up. Each check function returns one of
 * these from getFunctionName, and FunctionRegister keys its maps by that value, so a name must
 * stay unique within its map or a later registration replaces an earlier one.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.function;

/************************************************
 * desc: 函数名字清单
 ************************************************/
public class FuncName {

    /**
     * Throwing here also blocks instantiation through reflection, not only from outside code.
     */
    private FuncName() {
        throw new IllegalStateException("Constant Class");
    }

    // hdfs Functions
    public static final String HDFS_MOVE_FILES_IN_DIR = "hdfs_move_files_in_dir";
    public static final String HDFS_MOVE_FILES_IN_DIR_BATCH = "hdfs_move_files_in_dir_batch";
    public static final String HDFS_MOVE_DIR = "hdfs_move_dir";
    public static final String HDFS_MAKE_SNAPSHOT = "hdfs_make_snapshot";
    public static final String HDFS_MAKE_SNAPSHOT_BATCH = "hdfs_make_snapshot_batch";
    public static final String HDFS_GET_RID_OF_SNAPSHOT = "hdfs_get_rid_of_snapshot";
    public static final String HDFS_TOUCH_EMPTY_FILES_BATCH = "hdfs_touch_empty_files_batch";

    // impala Functions
    public static final String IMPALA_SQL = "impala_sql";
    public static final String IMPALA_ADD_COLUMN_SELF_CHECK = "impala_add_column_self_check";

    // mysql Functions
    public static final String MYSQL_SQL = "mysql_sql";

    // kudu Functions
    public static final String KUDU_ADD_COL = "kudu_add_col";
    /**
     * initAll maps this name to the KuduAddCol instance as an extra key alongside that instance's
     * own name.
     */
    public static final String KUDU_ALL_COL = "kudu_all_col";
    public static final String KUDU_DELETE_COL = "kudu_delete_col";
    public static final String KUDU_TRACK_STATISTIC = "kudu_track_statistic";

    // common Functions
    public static final String COMMENTS = "comments";
    public static final String RUN_DIRECT_ROS_LOAD = "run_direct_ros_load";

    // check Functions
    public static final String HDFS_DIR_EXIST = "hdfs_dir_exist";
    public static final String IMPALA_TABLE_EXTERNAL = "impala_table_external";
    public static final String IMPALA_TABLE_NOT_EXTERNAL = "impala_table_not_external";
    public static final String IMPALA_TABLE_EXIST = "impala_table_exist";
    public static final String IMPALA_TABLE_NOT_EXIST = "impala_table_not_exist";
    public static final String MYSQL_SQL_HAS_RESULT = "mysql_sql_has_result";
    public static final String MYSQL_SQL_HAS_NO_RESULT = "mysql_sql_has_no_result";

    /**
     * Name of the check that always fails, looked up the same way as the other check names.
     */
    public static final String FALSE = "false";

}
