/*
 * Runs multi-step transactions that are logged to a table. The step list is written as JSON, read
 * back by its new id, and run in opId order; each step is recorded before it runs, and the row is
 * marked finished at the end. compensateBeforeLaunch resumes each unfinished row from its recorded
 * step. For each step, the op and check functions are looked up by name, their arguments are
 * validated, and the step is tried up to three times, with the check consulted before the op is
 * rerun.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.ChkFunction;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.common.db.bean.LoaderTxnLogBean;
import com.sensorsdata.analytics.common.db.dao.LoaderTxnLogDao;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.google.common.base.Joiner;

public class TxnRunner {
    private static final Logger logger = LoggerFactory.getLogger(TxnRunner.class);

    /**
     * The row is read back after writing so that the Txn carries the id the log assigned; a null
     * id or a missing row aborts before any step runs.
     */
    public static void writeLogAndRun(LoaderTxnLogDao txnLogDao, FunctionContext context, String desc, List<OpChk> opChks)
            throws Exception{
        Long txnId = writeLog(txnLogDao, desc, opChks);
        if( null == txnId ){
            logger.warn("fail to write txn log, desc={}", desc);
            throw new SensorsAnalyticsException("fail to write txn log, desc=" + desc);
        }

        logger.info("write txn log done, txnId={}, desc={}", txnId, desc);

        LoaderTxnLogBean bean = txnLogDao.getByTxnId(txnId);
        if( null == bean ){
            logger.warn("fail to get txnBean by txnId={}", txnId);
            throw new SensorsAnalyticsException("fail to get txnBean by txnId=" + txnId);
        }

        TxnRunner.runTxn(context, Txn.fromLogBean(bean));
    }

    public static Long writeLog(LoaderTxnLogDao txnLogDao, String desc, List<OpChk> opChks)
            throws JsonProcessingException, SQLException {

        return txnLogDao.writeLog(desc, OpChkSerde.serializeList(opChks));
    }

    public static void runTxn(FunctionContext context, Txn txn) throws Exception {
        LoaderTxnLogDao txnLogDao = new LoaderTxnLogDao();

        List<OpChk> opChkList =  txn.getOpChkList();
        // Sorting in place reorders the Txn's own list, so steps run in ascending opId whatever
        // order they were stored in.
        opChkList.sort(Comparator.comparing(OpChk::getOpId));

        for( OpChk opChk : opChkList ) {
            // The step is recorded before it runs, so after a crash the log points at a step that
            // may be half done, and compensation restarts there.
            txnLogDao.setCurrentOpId(txn.getBean().getId(), opChk.getOpId());
            executeOpCmd(context, opChk, false);
        }

        // Reached only if every step succeeded; an exception leaves the row unfinished for
        // compensateBeforeLaunch to pick up.
        txnLogDao.markTxnFinished(txn.getBean().getId(), "auto");
    }

    public static void compensateTxn(FunctionContext context, Txn txn) throws Exception {
        logger.info("start compensate txn, txn={}", txn.toString());

        LoaderTxnLogDao txnLogDao = new LoaderTxnLogDao();

        int currentOpId = txn.getBean().getCurrentOpId();
        List<OpChk> opChkList = txn.getOpChkList();
        opChkList.sort(Comparator.comparing(OpChk::getOpId));
        for( OpChk opChk : opChkList ) {
            // Steps below the recorded one count as done, and the recorded step itself runs again,
            // e.g. current op id 3 with steps 1 to 5 reruns 3, 4 and 5.
            if( opChk.getOpId() >= currentOpId ) {
                txnLogDao.setCurrentOpId(txn.getBean().getId(), opChk.getOpId());
                executeOpCmd(context, opChk, true);
            }
        }

        txnLogDao.markTxnFinished(txn.getBean().getId(), "auto-compensate");
        logger.info("finish compensate txn, txn={}", txn.toString());
    }

    public static void compensateBeforeLaunch(FunctionContext context) throws Exception {
        LoaderTxnLogDao txnLogDao = new LoaderTxnLogDao();
        List<LoaderTxnLogBean> unfinishedTxns = txnLogDao.getUnfinished();
        logger.info("unfinishedTxns.size={}", unfinishedTxns.size());
        for( LoaderTxnLogBean bean : unfinishedTxns ) {
            Txn t = Txn.fromLogBean(bean);
            logger.debug("compensate txn, id={}, opsCount={}, currentOpId={},",
                    t.getBean().getId(), t.getOpChkList().size(), t.getBean().getCurrentOpId());

            compensateTxn(context, t);
        }
    }

    /**
     * isCompensate set to true means every try first asks the check function whether the step's
     * effect already exists.
     */
    public static void executeOpCmd(FunctionContext context, OpChk opChk, boolean isCompensate) throws Exception {
        final int maxTryTime = 3;
        final long sleepMsBetweenTry = 3000;
        int tryTime = 0;
        boolean success = false;
        Exception exception = null;

        // parse
        ImmutablePair<ImmutablePair<OpFunction,List<String>>, ImmutablePair<ChkFunction,List<String>>> cmds = resolveCommands(opChk);
        OpFunction opFunction = cmds.getLeft().getLeft();
        List<String> opArgVals = cmds.getLeft().getRight();
        ChkFunction chkFunction = cmds.getRight().getLeft();
        List<String> chkArgVals = cmds.getRight().getRight();

        // exec and retry
        while ( tryTime < maxTryTime ) {
            tryTime++;

            // forceExec is false only on the first try of a normal run.
            boolean forceExec = tryTime > 1 || isCompensate;

            // The first normal try runs the op directly; later tries and every compensating try
            // run the check first and run the op only when the check returns false.
            if (tryTime <= 1 && !isCompensate) {
                try {
                    opFunction.exec(context, opArgVals, forceExec);
                    success = true;
                } catch (Exception e) {
                    exception = e;

                    logger.warn("exec cmd, only opFunc tryTime={} fail, funcName={}, args=[{}]",
                            tryTime, opFunction.getFunctionName(), Joiner.on(",").join(opArgVals));
                }
            } else {
                try {
                    boolean haveDone = chkFunction.check(context, chkArgVals);

                    if( LoaderDaemon.verboseLogOn ) {
                        logger.debug("exec cmd, chkFunc tryTime={} succ, funcName={}, args=[{}], ret={}",
                                tryTime, opFunction.getFunctionName(), Joiner.on(",").join(opArgVals), haveDone);
                    }

                    if (haveDone) {
                        success = true;
                    } else {
                        opFunction.exec(context, opArgVals, forceExec);
                        success = true;
                    }
                } catch (Exception e) {
                    exception = e;

                    logger.warn("exec cmd, tryTime={} fail, funcName={}, args=[{}]",
                            tryTime, opFunction.getFunctionName(), Joiner.on(",").join(opArgVals));
                }
            }

            if( success ) {
                break;
            } else {
                if( tryTime >= maxTryTime ) {
                    // After the third failed try, the exception from that last try is thrown.
                    throw exception;
                }

                // Tries are 3 s apart, so a failing step sleeps about 6 s before it gives up.
                Timer.sleepMillisecond(sleepMsBetweenTry);
            }
        }
    }


    private static ImmutablePair<ImmutablePair<OpFunction,List<String>>, ImmutablePair<ChkFunction,List<String>>> resolveCommands(OpChk opChk)
            throws IOException {

        if (null == opChk.getOpCmd() || opChk.getOpCmd().size() == 0) {
            throw new IOException(String.format("bad op cmd, cmd=[%s]", opChk.getOpCmd()));
        }

        if (null == opChk.getChkCmd() || opChk.getChkCmd().size() == 0) {
            throw new IOException(String.format("bad chk cmd, cmd=[%s]", opChk.getChkCmd()));
        }


        final String opFuncName = opChk.getOpCmd().get(0);
        final String chkFuncName = opChk.getChkCmd().get(0);
        // The arguments are everything after the name, as a subList view of the stored list; a
        // command of just ["f"] gives an empty argument list.
        List<String> opArgVals = opChk.getOpCmd().subList(1, Math.max(1, opChk.getOpCmd().size()));
        List<String> chkArgVals = opChk.getChkCmd().subList(1, Math.max(1, opChk.getChkCmd().size()));
        final OpFunction opFunction = FunctionRegister.getOpFunc(opFuncName);
        final ChkFunction chkFunction = FunctionRegister.getChkFunc(chkFuncName);
        if( null  == opFunction ) {
            throw new IOException("bad op function name, name=" + opFuncName);
        }

        if( null == chkFunction ) {
            throw new IOException("bad chk function name, name=" + chkFuncName);
        }

        // Both argument lists are validated before anything is returned, so a bad step fails with
        // IOException before its op can run.
        ImmutablePair<Boolean, String> checkResult = ArgParser.check(opFunction.getArgDefinitionBaseList(), opArgVals);
        ImmutablePair<Boolean, String> checkResult2 = ArgParser.check(chkFunction.getArgDefinitionBaseList(), chkArgVals);

        if( !checkResult.getLeft() ) {
            throw new IOException(checkResult.getRight());
        }

        if( !checkResult2.getLeft() ) {
            throw new IOException(checkResult2.getRight());
        }

        return new ImmutablePair<>(
                new ImmutablePair<>(opFunction, opArgVals), new ImmutablePair<>(chkFunction, chkArgVals)
        );
    }
}
