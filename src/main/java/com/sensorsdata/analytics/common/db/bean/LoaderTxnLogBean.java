/*
 * Holds one transaction log entry as a mutable object: a finished flag, start and finish times, a
 * description, the operations text, and a position. Nothing here parses txnOps or checks that
 * currentOpId points inside it, so keeping the two consistent is left to the caller.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of loader_txn_log. txnOps holds the JSON list of the transaction's operations and
 * currentOpId the operation to resume from; finished is read from the is_finished column.
 */
public class LoaderTxnLogBean {

    private int id;
    /**
     * Defaults to false, so a new instance reads as unfinished.
     */
    private boolean finished;
    /**
     * Free text rather than an enum, so any string, or null, is accepted.
     */
    private String finishType;
    private Date startTime;
    /**
     * finishTime may stay null while finished is false. The bean does not enforce any link between
     * the two.
     */
    private Date finishTime;
    private String txnDesc;
    /**
     * Stored and returned as the exact string given, with no decoding.
     */
    private String txnOps;
    /**
     * A primitive int that defaults to 0, so an unset position is indistinguishable from position
     * 0.
     */
    private int currentOpId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getFinishType() {
        return finishType;
    }

    public void setFinishType(String finishType) {
        this.finishType = finishType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public String getTxnDesc() {
        return txnDesc;
    }

    public void setTxnDesc(String txnDesc) {
        this.txnDesc = txnDesc;
    }

    public String getTxnOps() {
        return txnOps;
    }

    public void setTxnOps(String txnOps) {
        this.txnOps = txnOps;
    }

    public int getCurrentOpId() {
        return currentOpId;
    }

    public void setCurrentOpId(int currentOpId) {
        this.currentOpId = currentOpId;
    }

    @Override
    public String toString() {
        // Prints the whole txnOps text inside quotes, so a long operation list yields an equally
        // long line.
        return "LoaderTxnLogBean{" +
                "id=" + id +
                ", finished=" + finished +
                ", finishType='" + finishType + '\'' +
                ", startTime=" + startTime +
                ", finishTime=" + finishTime +
                ", txnDesc='" + txnDesc + '\'' +
                ", txnOps='" + txnOps + '\'' +
                ", currentOpId=" + currentOpId +
                '}';
    }
}
