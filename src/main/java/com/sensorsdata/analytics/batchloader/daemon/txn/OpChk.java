/*
 * Data bean for one step of a logged transaction: opId orders the steps, and opCmd and chkCmd are
 * each a function name followed by its argument strings. Its getters and setters let the shared
 * object mapper turn it into JSON and back.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn;

import java.util.List;

public class OpChk {
    private int opId;
    private String opDesc;
    /**
     * The first element is the function name and the rest are its arguments; TxnRunner rejects a
     * null or empty list.
     */
    private List<String> opCmd;
    private List<String> chkCmd;

    public List<String> getChkCmd() {
        return chkCmd;
    }

    public void setChkCmd(List<String> chkCmd) {
        this.chkCmd = chkCmd;
    }

    public List<String> getOpCmd() {
        return opCmd;
    }

    public void setOpCmd(List<String> opCmd) {
        this.opCmd = opCmd;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    public int getOpId() {
        return opId;
    }

    public void setOpId(int opId) {
        this.opId = opId;
    }

    @Override
    public String toString() {
        return "OpChk{" +
                "chkCmd=" + chkCmd +
                ", opId=" + opId +
                ", opDesc='" + opDesc + '\'' +
                ", opCmd=" + opCmd +
                '}';
    }
}
