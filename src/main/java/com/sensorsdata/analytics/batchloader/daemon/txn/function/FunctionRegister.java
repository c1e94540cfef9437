/*
 * Keeps two static name-to-instance tables, one for operation functions and one for check
 * functions, filled by initAll and read by getOpFunc and getChkFunc. register routes each instance
 * by its runtime type and keys it by getFunctionName, and resetMap empties both tables. Lookups
 * return null until initAll has run and again after resetMap, so initAll must come first. Both
 * tables are plain HashMaps with no locking.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.function;

import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.False;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.HdfsDirExist;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.ImpalaTableExist;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.ImpalaTableExternal;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.ImpalaTableNotExist;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.ImpalaTableNotExternal;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.MySqlSqlHasNoResult;
import com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc.MySqlSqlHasResult;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.Comments;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsGetRidOfSnapshot;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsMakeSnapshot;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsMakeSnapshotBatch;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsMoveDir;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsMoveFilesInDir;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsMoveFilesInDirBatch;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.HdfsTouchEmptyFilesBatch;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.ImpalaAddColumnSelfCheck;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.ImpalaSql;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.KuduAddCol;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.KuduDeleteCol;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.KuduTrackStatistic;
import com.sensorsdata.analytics.batchloader.daemon.txn.opfunc.MySqlSql;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

/************************************************
 * desc: 函数注册器
 ************************************************/
public class FunctionRegister {

    private FunctionRegister() {
        throw new IllegalStateException("forbidden to new class");
    }

    /**
     * Shared by all callers for the life of the process; register overwrites an existing entry
     * with the same name without warning.
     */
    private static Map<String, OpFunction> opFunctionMap = new HashMap<>();
    private static Map<String, ChkFunction> chkFunctionMap = new HashMap<>();

    /**
     注册函数。
     */
    public static void register(FunctionBase f) throws IOException {
        // OpFunction and ChkFunction are both classes, so an instance extends at most one of them
        // and the order of these tests cannot choose the wrong map.
        if (f instanceof OpFunction) {
            opFunctionMap.put(f.getFunctionName(), (OpFunction)f);
        } else if (f instanceof ChkFunction) {
            chkFunctionMap.put(f.getFunctionName(), (ChkFunction)f);
        } else {
            // ObjectUtils.identityToString prints the class name and the identity hash, so the
            // message names what was passed without calling its own toString.
            throw new IOException(String.format("f not op/chk function could not be registered"
                    + ", f=%s", ObjectUtils.identityToString(f)));
        }
    }

    /*
    获取相应的函数
     */
    public static OpFunction getOpFunc(String opFunctionName) {
        // Returns null for an unknown name, so callers must check the result before using it;
        // getChkFunc behaves the same way.
        return opFunctionMap.get(opFunctionName);
    }

    public static ChkFunction getChkFunc(String chkFunctionName) {
        return chkFunctionMap.get(chkFunctionName);
    }

    /**
     * Running this twice replaces every entry with new instances because the keys repeat; nothing
     * is thrown for duplicates.
     */
    public static void initAll() throws IOException {
        // 注册所有的有效函数
        // chk functions
        register(new False());
        register(new HdfsDirExist());
        register(new ImpalaTableExist());
        register(new ImpalaTableExternal());
        register(new ImpalaTableNotExist());
        register(new ImpalaTableNotExternal());
        register(new MySqlSqlHasResult());
        register(new MySqlSqlHasNoResult());

        // op functions
        register(new Comments());
        register(new HdfsGetRidOfSnapshot());
        register(new HdfsMakeSnapshot());
        register(new HdfsMakeSnapshotBatch());
        register(new HdfsMoveDir());
        register(new HdfsMoveFilesInDir());
        register(new HdfsMoveFilesInDirBatch());
        register(new HdfsTouchEmptyFilesBatch());
        register(new ImpalaSql());
        register(new ImpalaAddColumnSelfCheck());
        register(new MySqlSql());
        register(new KuduDeleteCol());
        register(new KuduTrackStatistic());
        // register stores this instance under its own name, and the next line stores it again
        // under KUDU_ALL_COL, so both names run one object.
        KuduAddCol kac = new KuduAddCol();
        register(kac);
        opFunctionMap.put(FuncName.KUDU_ALL_COL, kac);
    }

    /**
     * Empties both tables so initAll can be rerun from a blank state; until functions are
     * registered again, every lookup returns null.
     */
    public static void resetMap() {
        opFunctionMap.clear();
        chkFunctionMap.clear();
    }
}
