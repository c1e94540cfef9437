/*
 * Fluently builds a list of OpChk entries, each with a sequential id, a description, an operation
 * token list and a check token list. Call newCmd before desc, op or chk, since it creates the
 * lists they append to. Then call doneCmd to add the entry.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.builder;

import com.sensorsdata.analytics.batchloader.daemon.txn.OpChk;

import java.util.ArrayList;
import java.util.List;

/*
只提供操作相关信息
 */
public class CmdBuilder{

    private List<OpChk> list;
    private int opIdCnt;
    private OpChk cmd;

    public CmdBuilder() {
        list = new ArrayList<>();
        cmd = new OpChk();
        opIdCnt = 0;
    }

    /**
     * Ids restart at 0; a list returned earlier by getList is left as it was.
     */
    public CmdBuilder newList() {
        list = new ArrayList<>();
        opIdCnt = 0;

        return this;
    }

    public CmdBuilder newCmd() {
        cmd = new OpChk();
        cmd.setOpCmd(new ArrayList<>());
        cmd.setChkCmd(new ArrayList<>());
        cmd.setOpId(opIdCnt);
        opIdCnt++;

        return this;
    }

    public CmdBuilder desc(String desc) {
        cmd.setOpDesc(desc);
        return this;
    }

    public CmdBuilder op(String op, String... opArg) {
        cmd.getOpCmd().add(op);
        for (String arg : opArg) {
            cmd.getOpCmd().add(arg);
        }

        return this;
    }

    public CmdBuilder chk(String chk, String... chkArg) {
        cmd.getChkCmd().add(chk);
        for (String arg : chkArg) {
            cmd.getChkCmd().add(arg);
        }

        return this;
    }

    /**
     * Adds the current object by reference, so op or chk called before the next newCmd still
     * change this entry.
     */
    public CmdBuilder doneCmd() {
        list.add(cmd);
        return this;
    }

    public void doneList() {

    }

    public List<OpChk> getList() {
        return list;
    }
}
