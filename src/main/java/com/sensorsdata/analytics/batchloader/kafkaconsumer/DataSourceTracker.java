/*
 * Counts incoming event and profile records per project, in two forms: detailed counts keyed by
 * event, app version, lib fields and a receive-time bucket, and a total write count per project.
 * trackEvent and trackProfile feed both through recordWrite. isOnSubmitTime reports when the write
 * interval since startTime has passed. submitTrackingInfo then stores the detailed counts through
 * TrackStatisticClient, or through DataSourceDao if that save reports failure, writes the
 * per-project totals through DataSourceDao, and on success starts a new window.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.sensorsdata.analytics.common.client.TrackStatisticClient;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.db.dao.DataSourceDao;
import com.sensorsdata.analytics.common.metadata.SimplePair;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceTracker {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceTracker.class);

    private static final String STR_UNKNOWN = "unknown";

    /**
     * Only the write counter of each entry is used; swapRecordCountMap replaces this map with a
     * ConcurrentHashMap.
     */
    private Map<Integer, DataSourceCountBean.CountEntry> recordCountMap; //按projectId的写入次数

    /**
     * Project id to entry key to count entry; keys come from buildEntryKey.
     */
    private ProjectMapContainer<String, DataSourceCountBean.CountEntry> srcCountMap;

    /**
     * Start of the current counting window, set at construction and by resetCounters, and sent as
     * the timestamp of each saved record.
     */
    long startTime;
    /**
     * Length of one counting window in ms, 60 s by default.
     */
    long dataSourceWriteIntervalMs = 60 * 1000;
    /**
     * Width of the receive-time buckets in ms, 10 minutes by default.
     */
    long dataSourceNginxTimeIntervalMs = 10 * 60 * 1000;
    Integer kuduBufferSize = 1024;
    String kuduMasterAddress = null;
    String kuduTableName = null;
    String moduleName = null;

    /**
     * Passed to simplifyCountEntry as the cap on detailed entries kept.
     */
    int dataSourceDetailRecordPerLib = 200;


    public DataSourceTracker() {
        srcCountMap = new ProjectMapContainer<>();
        recordCountMap = new HashMap<>();
        startTime = System.currentTimeMillis();
    }

    /**
     * Calls this() first so both maps and startTime are set before the settings are copied in.
     */
    public DataSourceTracker(long dataSourceWriteIntervalMs,
                             long dataSourceNginxTimeIntervalMs,
                             String kuduMasterAddress,
                             String kuduTableName,
                             String moduleName) {
        this();
        this.dataSourceWriteIntervalMs = dataSourceWriteIntervalMs;
        this.dataSourceNginxTimeIntervalMs = dataSourceNginxTimeIntervalMs;
        this.kuduMasterAddress = kuduMasterAddress;
        this.kuduTableName = kuduTableName;
        this.moduleName = moduleName;
    }

    public void setDataSourceDetailRecordPerLib(int dataSourceDetailRecordPerLib) {
        this.dataSourceDetailRecordPerLib = dataSourceDetailRecordPerLib;
    }

    /**
     * Starts a new window; it runs only when saveTrackingInfo gets through without an
     * SQLException.
     */
    private void resetCounters() {
        startTime = System.currentTimeMillis();
        recordCountMap.clear();
        srcCountMap.clear();
    }

    /**
     * Builds a new client and DAO on every call; any exception from setup or from saving that
     * saveTrackingInfo does not catch is logged here and not rethrown, and the counters are not
     * reset.
     */
    public void submitTrackingInfo() {
        DataSourceDao dataSourceDao;
        try {
            TrackStatisticClient trackStatisticClient = new TrackStatisticClient();
            trackStatisticClient.init(kuduMasterAddress, kuduTableName);
            dataSourceDao = new DataSourceDao();
            saveTrackingInfo(trackStatisticClient, dataSourceDao);
        } catch (Exception e) {
            logger.error("init TrackStatisticClient or new DataSourceDao failed");
        }
    }

    /**
     * Detailed counts leave srcCountMap as soon as generateCountEntryList runs, so a failed save
     * does not put them back; only the per-project totals and startTime stay for the next attempt.
     */
    private void saveTrackingInfo(TrackStatisticClient trackStatisticClient, DataSourceDao dataSourceDao) {
        try {
            Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> record =
                    generateCountEntryList();
            boolean success = trackStatisticClient.saveDataSourceCount(record, moduleName);
            logger.debug("trackStatisticClient.saveDataSourceCount success {}", success);
            //如果写入kudu成功,则不需要再写DataSourceDao
            if (!success) {
                Pair<Long, Map<Integer, Map<String, Object>>> daoPayload = toDaoPayload(record);
                saveCountPayload(dataSourceDao, daoPayload);
            }

            // Swapping before the update loop means writes counted while the database calls run go
            // to the new map instead of the one being written.
            Map<Integer, DataSourceCountBean.CountEntry> writeToDb = swapRecordCountMap();
            updateWriteCounts(dataSourceDao, writeToDb);
        } catch (SQLException e) {
            logger.error("fail to submit data source tracking info.", e);
            return;
        }
        resetCounters();
    }

    /**
     * Copies the entries, clears srcCountMap, then lets simplifyCountEntry trim them per project
     * using the per-lib cap and ordering by write count; returns null when nothing is left,
     * otherwise the pair of startTime and the lists.
     */
    public Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> generateCountEntryList() {
        List<Map.Entry<Integer, Map<String, DataSourceCountBean.CountEntry>>> entryList = new ArrayList<>(srcCountMap.entrySet());
        srcCountMap.clear();
        Map<Integer, List<DataSourceCountBean.CountEntry>> countEntrys = DataSourceCountBean.CountEntry
                .simplifyCountEntry(entryList, dataSourceDetailRecordPerLib,
                        DataSourceCountBean.CountEntry.comparatorByWrite);
        if (countEntrys.isEmpty()) {
            logger.debug("generateCountEntryList return null");
            return null;
        }
        return Pair.of(startTime, countEntrys);
    }

    /**
     * Wraps each project's list under the key "src" and keeps the window start as the timestamp.
     */
    private Pair<Long, Map<Integer, Map<String, Object>>> toDaoPayload(
            Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> record) {
        Map<Integer, Map<String, Object>> payload = new HashMap<Integer, Map<String, Object>>();
        for (Map.Entry<Integer, List<DataSourceCountBean.CountEntry>> entry : record.getRight().entrySet()) {
            Map<String, Object> srcMap = payload.computeIfAbsent(entry.getKey(), k -> new HashMap<String, Object>());
            srcMap.put("src", entry.getValue());
        }
        return Pair.of(record.getLeft(), payload);
    }

    /**
     * The caller owns the returned map; later counts go to the fresh map.
     */
    public Map<Integer, DataSourceCountBean.CountEntry> swapRecordCountMap() {
        Map<Integer, DataSourceCountBean.CountEntry> old = recordCountMap;
        recordCountMap = new ConcurrentHashMap<>();
        return old;
    }

    /**
     * Repackages the pair as a SimplePair; a null record comes back as null.
     */
    public static SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> generateRecordAsSimplePair(
            Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> record
    ) {
        if (null == record) {
            return null;
        }
        return new SimplePair<>(record.getLeft(), record.getRight());
    }

    /**
     * A null record is skipped; the window start becomes a Date, and any save failure is only
     * logged at warn level.
     */
    private void saveCountPayload(DataSourceDao dataSourceDao, Pair<Long, Map<Integer, Map<String, Object>>> record) {
        if (record == null) {
            return;
        }
        long tsBase = record.getLeft();

        try {
            dataSourceDao.saveDataSourceCount("BATCH_LOADER", new Date(tsBase), record.getRight());
        } catch (Exception e) {
            logger.warn("save data source count failed, content: {}", record);
        }
    }

    /**
     * One WRITE update per project; the first SQLException ends the loop and reaches
     * saveTrackingInfo.
     */
    private void updateWriteCounts(DataSourceDao dataSourceDao,
                                   Map<Integer, DataSourceCountBean.CountEntry> recordCountMap) throws SQLException {
        for (Map.Entry<Integer, DataSourceCountBean.CountEntry> entry : recordCountMap.entrySet()) {
            dataSourceDao
                    .updateCount(entry.getKey(), DataSourceDao.RecordCountType.WRITE, entry.getValue().getWrite());
        }
    }

    /**
     * Project id -1 is counted under project 1, and every profile is counted under the single
     * event name {PROFILE}.
     */
    public void trackProfile(KafkaData data) {
        int projectId = data.getProjectId();
        if (projectId == -1) {
            projectId = 1;
        }
        //目前的处理: 所有profile都归为一个event: '{PROFILE}'.(只有先保存在map,后续再批量写数据库)
        String event = "{PROFILE}";

        String appVersion = STR_UNKNOWN;
        String lib = STR_UNKNOWN;
        String libVersion = STR_UNKNOWN;
        String libMethod = STR_UNKNOWN;
        String libDetail = STR_UNKNOWN;

        // When the lib map is present, a missing or non-string value there gives null for that
        // field rather than the default.
        HashMap<String, Object> libMap = data.getLib();
        if (null != libMap) {
            appVersion = getStringProperty(libMap, "$app_version");
            lib = getStringProperty(libMap, "$lib");
            libVersion = getStringProperty(libMap, "$lib_version");
            libMethod = getStringProperty(libMap, "$lib_method");
            libDetail = getStringProperty(libMap, "$lib_detail");
        }

        //按dataSourceNginxTimeIntervalMs取整分桶
        long nginxDetailTimeBase = data.getRecvTime() - data.getRecvTime() % dataSourceNginxTimeIntervalMs;

        // Bucket example: with the 600000 ms default, a receive time of 1234567 has remainder
        // 34567, so the bucket starts at 1200000.
        recordWrite(projectId, event, appVersion, lib, libVersion, libMethod, libDetail, nginxDetailTimeBase);

    }

    /**
     * Project id -1 becomes 1. App version, lib and lib version come first from the properties,
     * where a missing or non-string value gives null; a string in the lib map then replaces each
     * of them. Method and detail come only from the lib map and keep their defaults otherwise.
     */
    public void trackEvent(KafkaData data) {
        int projectId = data.getProjectId();
        if (projectId == -1) {
            projectId = 1;
        }

        String event = data.getEvent();
        //先获得默认值, 然后多处取值进行替换
        String appVersion = STR_UNKNOWN;
        String lib = STR_UNKNOWN;
        String libVersion = STR_UNKNOWN;

        String libMethod = STR_UNKNOWN;
        String libDetail = STR_UNKNOWN;

        HashMap<String, Object> propertiesMap = data.getProperties();
        if (null != propertiesMap) {
            appVersion = getStringProperty(propertiesMap, "$app_version");
            lib = getStringProperty(propertiesMap, "$lib");
            libVersion = getStringProperty(propertiesMap, "$lib_version");
        }

        HashMap<String, Object> libMap = data.getLib();
        if (null != libMap) {
            String tmpAppVersion = getStringProperty(libMap, "$app_version");
            if (null != tmpAppVersion) {
                appVersion = tmpAppVersion;
            }
            String tmpLib = getStringProperty(libMap, "$lib");
            if (null != tmpLib) {
                lib = tmpLib;
            }
            String tmpLibVersion = getStringProperty(libMap, "$lib_version");
            if (null != tmpLibVersion) {
                libVersion = tmpLibVersion;
            }
            String tmpLibMethod = getStringProperty(libMap, "$lib_method");
            if (null != tmpLibMethod) {
                libMethod = tmpLibMethod;
            }
            String tmpLibDetail = getStringProperty(libMap, "$lib_detail");
            if (null != tmpLibDetail) {
                libDetail = tmpLibDetail;
            }
        }

        //按dataSourceNginxTimeIntervalMs取整分桶
        long nginxDetailTimeBase = data.getRecvTime() - data.getRecvTime() % dataSourceNginxTimeIntervalMs;

        // Same bucketing as in trackProfile: each interval-wide span of receive times shares one
        // count entry.
        recordWrite(projectId, event, appVersion, lib, libVersion, libMethod, libDetail, nginxDetailTimeBase);
    }


    /**
     * Returns null both for an absent key and for a non-String value such as a number.
     */
    private String getStringProperty(HashMap<String, Object> map, String key) {
        Object obj = map.get(key);
        if (!(obj instanceof String)) {
            return null;
        }
        return (String) obj;
    }

    /**
     * Joins all fields with "-", so the same source in a different time bucket gets its own key
     * and count.
     */
    private String buildEntryKey(
            String event, String appVersion, String lib, String libVersion, String libMethod, String libDetail,
            long nginxDetailTimeBase
    ) {
        return event + "-" + appVersion + "-" + lib + "-" + libVersion + "-" + libMethod + "-" + libDetail + "-"
                + nginxDetailTimeBase;
    }

    /**
     * Creates the detailed entry on first sight of a key, then increments both it and the
     * project's total, so both counts grow by one per record.
     */
    private void recordWrite(int projectId,
                             String event, String appVersion, String lib, String libVersion, String libMethod,
                             String libDetail, long nginxDetailTimeBase) {
        String entryKey = buildEntryKey(event, appVersion, lib, libVersion, libMethod, libDetail, nginxDetailTimeBase);
        DataSourceCountBean.CountEntry entry = srcCountMap.get(projectId, entryKey);
        if (entry == null) {
            entry = new DataSourceCountBean.CountEntry();
            entry.setEvent(event);
            entry.setAppVersion(appVersion);
            entry.setLib(lib);
            entry.setLibVersion(libVersion);
            entry.setLibMethod(libMethod);
            entry.setLibDetail(libDetail);
            entry.setNginxTimeOrigin(nginxDetailTimeBase);
            srcCountMap.put(projectId, entryKey, entry);
        }
        entry.incWrite();
        recordCountMap.computeIfAbsent(projectId, k -> new DataSourceCountBean.CountEntry()).incWrite();
    }

    /**
     * Strictly greater: at exactly the interval it is not yet time to submit.
     */
    public boolean isOnSubmitTime() {
        return System.currentTimeMillis() - startTime > dataSourceWriteIntervalMs;
    }
}
