/*
 * Uploads tracking statistics into a Kudu table. init records the master addresses and the table
 * name. Each saveDataSourceCount call that passes its argument checks opens its own Kudu
 * connection, writes one summary row per count entry plus one row per error code, flushes, and
 * disconnects in finally. client, session and table are instance fields set by connectKudu and
 * used by writeStatisticRow, applyOperation and flushPendingOperations, so those helpers work only
 * between connectKudu and disconnectKudu. A failed insert or a nonzero flush error count makes the
 * upload return false.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.ErrorCode;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RowError;
import org.apache.kudu.client.SessionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackStatisticClient {
    private static final Logger logger = LoggerFactory.getLogger(TrackStatisticClient.class);
    private static final String GOT_A_ROW_ERROR = "Got a row error:";

    private String kuduMasterQuorum = null;
    private String kuduTableName = null;
    /**
     * Passed to setMutationBufferSpace on every new session: 10 * 1024 = 10240.
     */
    private int kuduBufferSize = 10 * 1024;
    private KuduClient client = null;
    private KuduSession session = null;
    private KuduTable table = null;

    /**
     * Login identity created once by initUgi when Kudu Kerberos login is on, then reused for every
     * later connection.
     */
    UserGroupInformation ugi = null;

    public String getKuduMasterQuorum() {
        return kuduMasterQuorum;
    }

    public String getKuduTableName() {
        return kuduTableName;
    }

    /**
     * Only stores the two settings and connects nothing. An empty quorum returns before the table
     * name is stored, and connectKudu later refuses to connect.
     */
    public void init(String kuduMasterQuorum, String kuduTableName) {
        logger.debug("TrackStatistic client config: masterAddress {}, tableName {}", kuduMasterQuorum, kuduTableName);

        this.kuduMasterQuorum = kuduMasterQuorum;
        if (StringUtils.isEmpty(this.kuduMasterQuorum)) {
            logger.error("kudu_master NOT FOUND or EMPTY in properties.");
            return;
        }

        this.kuduTableName = kuduTableName;
        if (StringUtils.isEmpty(this.kuduTableName)) {
            logger.error("table_name NOT FOUND or EMPTY in properties.");
        }
    }

    /**
     * 数据埋点状态上传
     *
     * @param srcCount      埋点数据
     * @param callerName    上传组件名称
     * @return 是否上传成功
     */
    public boolean saveDataSourceCount(Pair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> srcCount,
                                       String callerName) {
        // A missing payload counts as a successful upload, while a missing caller name counts as a
        // failure; neither case opens a connection.
        if (srcCount == null) {
            logger.debug("srcCount is null, return");
            return true;
        }

        if (callerName == null || callerName.isEmpty()) {
            logger.error("moduleName is empty");
            return false;
        }

        boolean ok = false;
        logger.debug("moduleName is {}", callerName);

        try {
            if (!connectKudu()) {
                logger.error("connect kudu failed");
                return false;
            }

            // Batch time from srcCount's left value, passed through DateTimeUtil.utcToLocal and
            // multiplied by 1000, so 1700000000 becomes 1700000000000; it is written as flush_time
            // on every row of this batch.
            long localTime = DateTimeUtil.utcToLocal(srcCount.getLeft()) * 1000L;

            // 上报数据埋点统计指标
            for (Map.Entry<Integer, List<DataSourceCountBean.CountEntry>> entry : srcCount.getRight().entrySet()) {
                int projectId = entry.getKey();
                List<DataSourceCountBean.CountEntry> countEntryList = entry.getValue();
                for (int i = 0; i < countEntryList.size(); i++) {
                    DataSourceCountBean.CountEntry countEntry = countEntryList.get(i);
                    // A failed write throws, which skips the remaining entries and goes to the
                    // catch.
                    writeStatisticRow(projectId, callerName, localTime, countEntry, null, null);
                    // 错误指标上报：错误码+埋点属性为粒度
                    if (countEntry.getErr() > 0) {
                        // Suppose an entry has err 3, split over two error codes: it gets two
                        // extra rows, each with its own code's count and samples. An entry with
                        // err 0 gets only the summary row.
                        for (Map.Entry<ErrorCode, DataSourceCountBean.CountEntry> errEntry
                                : countEntry.getErrMap().entrySet()) {
                            writeStatisticRow(projectId, callerName, localTime, countEntry, errEntry.getKey(),
                                    errEntry.getValue());
                        }
                    }
                }
            }

            // 刷新指标数据
            int errCount = flushPendingOperations();
            // Any row error from the flush or from pending errors turns the whole batch into a
            // failure through the thrown exception.
            if (errCount > 0) {
                logger.warn("flush track statistic records failed");
                logger.debug("countEntryList is {}", srcCount.getRight().values());
                throw new Exception("flush track statistic failed");
            }

            ok = true;
            logger.debug("flush ok, return true");
        } catch (Exception e) {
            // Every failure, including the exception thrown above, is logged only at debug level
            // and shows up through the false return value.
            logger.debug("catch Exception: ", e);
        } finally {
            // Runs after success and after failure, so no connection outlives the call.
            disconnectKudu();
        }
        return ok;
    }

    /**
     * 写 kudu 表
     *
     * @param projectId      项目ID
     * @param callerName     任务名称
     * @param localTime      时间戳
     * @param countEntry     记录
     * @param errorCode      错误码
     * @param errorCountEntry 错误记录
     * @throws Exception 插入失败
     */
    private void writeStatisticRow(int projectId, String callerName, long localTime,
                                   DataSourceCountBean.CountEntry countEntry, ErrorCode errorCode,
                                   DataSourceCountBean.CountEntry errorCountEntry) throws Exception {

        // Converted the same way as flush_time: the utcToLocal result times 1000.
        long originTime = DateTimeUtil.utcToLocal(countEntry.getNginxTimeOrigin()) * 1000L;

        Insert insert = table.newInsert();
        PartialRow row = insert.getRow();

        // A null or empty attribute is stored as "unknown", so each of these string columns always
        // gets a value.
        String event = StringUtils.isEmpty(countEntry.getEvent()) ? "unknown" : countEntry.getEvent();
        String lib = StringUtils.isEmpty(countEntry.getLib()) ? "unknown" : countEntry.getLib();
        String libVersion = StringUtils.isEmpty(countEntry.getLibVersion()) ? "unknown" : countEntry.getLibVersion();
        String libMethod = StringUtils.isEmpty(countEntry.getLibMethod()) ? "unknown" : countEntry.getLibMethod();
        String libDetail = StringUtils.isEmpty(countEntry.getLibDetail()) ? "unknown" : countEntry.getLibDetail();
        String appVersion = StringUtils.isEmpty(countEntry.getAppVersion()) ? "unknown" : countEntry.getAppVersion();

        row.addInt("project_id", projectId);
        row.addLong("nginx_time_origin", originTime);
        row.addString("module_name", callerName);
        row.addString("event", event);
        row.addString("lib", lib);
        row.addString("lib_version", libVersion);
        row.addString("app_version", appVersion);
        row.addString("lib_method", libMethod);
        row.addString("lib_detail", libDetail);
        row.addLong("flush_time", localTime);

        // Summary rows carry the read, send, write and error counters, an empty error_code and an
        // error_code_count of 0. Error rows set only error_code, error_code_count and
        // error_samples and leave the counter columns unset.
        if (errorCode == null) {
            row.addString("error_code", "");
            row.addLong("read", countEntry.getRead());
            row.addLong("send", countEntry.getSend());
            row.addLong("write", countEntry.getWrite());
            row.addLong("error", countEntry.getErr());
            row.addLong("error_code_count", 0L);
        } else {
            row.addString("error_code", errorCode.toString());
            row.addLong("error_code_count", errorCountEntry.getErr());
            row.addString("error_samples", StringUtils.join(errorCountEntry.getSample().toArray(), '\1'));
        }
        // A rejected insert aborts the batch; the log line shows the row contents.
        if (!applyOperation(insert)) {
            logger.error("insert track statistic to kudu failed: {}", row);
            throw new Exception("insert track statistic failed");
        }
    }

    private boolean applyOperation(Operation operation) {
        OperationResponse response;
        try {
            // Any exception from apply is logged and turned into false.
            response = session.apply(operation);
        } catch (Exception e) {
            logger.error("Failed to apply an operation ", e);
            return false;
        }

        // A null response counts as success, since with background flushing row errors can surface
        // later in flushPendingOperations. An already-present key only logs a warning, in line
        // with setIgnoreAllDuplicateRows on the session; any other row error fails the insert.
        if (response != null && response.hasRowError()) {
            if (response.getRowError().getErrorStatus().isAlreadyPresent()) {
                logger.warn("{}{}", GOT_A_ROW_ERROR, response.getRowError());
            } else {
                logger.error("{}{}", GOT_A_ROW_ERROR, response.getRowError());
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the number of row errors in the flush responses and the session's pending errors. An
     * exception during flush is logged and counted as one error.
     */
    private int flushPendingOperations() {
        int errCount = 0;
        try {
            if (session.hasPendingOperations()) {
                List<OperationResponse> responses = session.flush();
                if (null != responses)
                    for (OperationResponse response : responses) {
                        if (response != null && response.hasRowError()) {
                            ++errCount;
                            logger.error("{}{}", GOT_A_ROW_ERROR, response.getRowError());
                        }
                    }
            }
            // Pending errors are read even when nothing was left to flush, because background
            // flushes may already have failed some rows.
            for (RowError rowError : session.getPendingErrors().getRowErrors()) {
                ++errCount;
                logger.error("{}{}", GOT_A_ROW_ERROR, rowError);
            }
        } catch (Exception e) {
            ++errCount;
            logger.error("Failed to flush operations ", e);
        }
        return errCount;
    }

    /**
     * Synchronized so that concurrent connects on one instance create the login only once.
     */
    private synchronized void initUgi() throws IOException {
        if (ugi == null) {
            ugi = KerberosUtils.createLoginUGI();
        }
    }

    private boolean connectKudu() {
        logger.debug("connect {}.{}", kuduMasterQuorum, kuduTableName);

        if (StringUtils.isEmpty(kuduMasterQuorum) || StringUtils.isEmpty(kuduTableName)) {
            logger.error("kudu master address or kudu table is EMPTY, connect failed");
            return false;
        }

        try {
            // Used as both the socket read timeout and the operation timeout: 10000 ms, or 10
            // seconds.
            final long timeoutMs = 10000L;
            // Without Kerberos, ugi stays null and is passed as null to initKuduClientFromBuilder.
            if (KerberosUtils.isLoginKuduKerberos()) {
                initUgi();
            }

            KuduClient.KuduClientBuilder builder = new KuduClient.KuduClientBuilder(kuduMasterQuorum)
                    .defaultSocketReadTimeoutMs(timeoutMs).defaultOperationTimeoutMs(timeoutMs);

            client = KerberosUtils.initKuduClientFromBuilder(builder, ugi);
            logger.debug("Connecting to the masters at {} ok", kuduMasterQuorum);

            session = client.newSession();
            // Background flushing sends rows asynchronously; their errors are collected later by
            // flushPendingOperations.
            session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
            session.setIgnoreAllDuplicateRows(true);
            session.setMutationBufferSpace(kuduBufferSize);
            logger.debug("new session ok");

            // A missing table throws here and the method returns false, which saveDataSourceCount
            // reports as a failed upload.
            table = client.openTable(kuduTableName);
            logger.debug("open table {} ok", kuduTableName);
            return true;
        } catch (Exception e) {
            logger.error("fail to connect to kudu " + kuduMasterQuorum, e);
            return false;
        }
    }

    private void disconnectKudu() {
        logger.debug("disconnect kudu");

        try {
            // The session is closed before the client is shut down. Both fields are set to null so
            // the next connectKudu builds new ones; the table field is left as it is.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    logger.error("Could not close kudu session " + kuduMasterQuorum, e);
                }
                session = null;
            }

            if (client != null) {
                client.shutdown();
                client = null;
            }
        } catch (Exception e) {
            logger.error("Could not disconnect kudu " + kuduMasterQuorum, e);
        }
    }
}
