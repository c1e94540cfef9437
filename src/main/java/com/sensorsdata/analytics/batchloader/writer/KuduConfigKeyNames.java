/*
 * Constant names of the configuration keys for Kudu writing: master address, table namespace,
 * locked tables, timeouts, sleep interval and partition update period.
 */
package com.sensorsdata.analytics.batchloader.writer;

public class KuduConfigKeyNames {
	
	public static final String KUDU_MASTER_ADDRESS = "kudu.master.address";

	public static final String TABLE_COMPLETE_TIMEOUT = "tableCompleteTimeout";
	public static final String SLEEP_TIME_INTERVAL = "sleepTimeInterval";
	public static final String KUDU_TABLE_NAMESPACE = "kudu.table.namespace";
	public static final String TABLE_LOCKED_TIMEOUT = "tableLockedTimeout";
	public static final String KUDU_LOCKED_TABLES = "kudu.locked.tables";
	public static final String UPDATE_PARTITION_TIME_SEC = "updatePartitionTimeSec";
	
	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private KuduConfigKeyNames() {
	}

}
