/*
 * Keeps a log of loader transactions in loader_txn_log. writeLog opens an entry with the
 * database's current time as start and op id 0. setCurrentOpId moves that op id forward, and
 * markTxnFinished sets the finished flag, the finish type and the finish time. getUnfinished and
 * getByTxnId read entries back as LoaderTxnLogBean, and the update methods return affected row
 * counts.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.LoaderTxnLogBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.SQLException;
import java.util.List;

public class LoaderTxnLogDao extends AbstractDao {

    public static final String TABLE_NAME = "loader_txn_log";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_IS_FINISHED = "is_finished";
    public static final String COLUMN_FINISH_TYPE = "finish_type";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_FINISH_TIME = "finish_time";
    public static final String COLUMN_TXN_DESC = "txn_desc";
    public static final String COLUMN_TXN_OPS = "txn_ops";
    public static final String COLUMN_CURRENT_OP_ID = "current_op_id";

    /**
     * Returns all entries whose is_finished column is false. The table name is written directly
     * here rather than taken from TABLE_NAME.
     */
    public List<LoaderTxnLogBean> getUnfinished() throws SQLException {
        String sql =
                "SELECT * FROM loader_txn_log WHERE is_finished = false";
        return query(sql, SqlUtil.createListResultHandler(LoaderTxnLogBean.class));
    }

    public LoaderTxnLogBean getByTxnId(long txnId) throws SQLException {
        String sql =
                "SELECT * FROM loader_txn_log WHERE id = ?";
        // The primitive id is boxed to Long before binding.
        return query(sql, SqlUtil.createResultHandler(LoaderTxnLogBean.class), Long.valueOf(txnId));
    }

    /**
     * Returns the number of rows changed, so 0 means no entry has that id.
     */
    public int setCurrentOpId(int txnLogId, int newOpId) throws SQLException {
        String sql = "UPDATE loader_txn_log SET current_op_id = ? WHERE id =?";
        return update(sql, newOpId, txnLogId);
    }

    public int markTxnFinished(int txnLogId, String txnFinishType) throws SQLException {
        // finish_time comes from the database clock via now(), the same source writeLog uses for
        // start_time, so the two times are comparable.
        String sql = "UPDATE loader_txn_log SET is_finished = TRUE, finish_type =?, finish_time = now() WHERE id =?";
        return update(sql, txnFinishType, txnLogId);
    }

    public Long writeLog(String txnDesc, String txnOps) throws SQLException {
        // current_op_id always starts at 0; the insert helper's return value is handed back as the
        // new entry's key.
        String sqlTemplate = "INSERT INTO loader_txn_log (start_time,txn_desc, txn_ops,current_op_id) VALUES (now(), ?, ?, 0)";
        return insert(sqlTemplate, txnDesc, txnOps);
    }

}
