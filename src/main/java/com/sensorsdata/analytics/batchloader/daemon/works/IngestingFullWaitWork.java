/*
 * Drives a project's KUDU physical tables through a wait kept in the phase field across
 * doCheckFinish calls: WAITING_FULL, then WAITING_REF_CNT_ZERO, then FINISH. In WAITING_FULL it
 * finds INGESTING tables and, once the injected IngestingCheckImpl judges them full, switches them
 * to FULL through MetaClient and verifies none remain INGESTING; if none are INGESTING it moves on
 * at once. In WAITING_REF_CNT_ZERO it waits until every FULL KUDU table has an ingest refcount of
 * zero. Both phases can run in one call. Each error path sets FINISH and starts the shutdown
 * phase.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.IngestingCheckImpl;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class IngestingFullWaitWork extends WorkBase {

    private static final Logger logger = LoggerFactory.getLogger(IngestingFullWaitWork.class);
    private final IngestingCheckImpl ingestingCheck;
    private boolean verboseDebugLogOn = false;

    /**
     * Phases in the order doCheckFinish advances through them; setPhase lets callers set any phase
     * directly.
     */
    public enum WAIT_PHASE {
        WAITING_FULL, WAITING_REF_CNT_ZERO, FINISH;
    }

    private WAIT_PHASE phase = WAIT_PHASE.WAITING_FULL;

    public void setPhase(WAIT_PHASE phase) {
        this.phase = phase;
    }

    public WAIT_PHASE getPhase() {
        return phase;
    }

    public IngestingFullWaitWork(int projectId, IngestingCheckImpl ingestingCheck) {
        super(projectId);
        this.ingestingCheck = ingestingCheck;
    }

    @Override
    public void doLaunch() {
        // Resetting here makes a relaunched work object start again from WAITING_FULL even if an
        // earlier run reached FINISH.
        phase = WAIT_PHASE.WAITING_FULL;
    }

    @Override
    public boolean doCheckFinish() {
        try {
            // 0 确认是否未有逻辑表
            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            // Checked on every call, whatever the phase; a missing logical table returns true at
            // once after starting shutdown.
            TableBean logicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);
            if (null == logicalTable) {
                logger.warn("no logical table for projectId={}", getProjectId());
                Terminator.beginShutdownPhase("no logical table for projectId=" + getProjectId());
                phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
                return true;
            }
            // Deliberately not an else-if with the next block: when this block moves the phase to
            // WAITING_REF_CNT_ZERO, the refcount check runs in the same call.
            if (phase.equals(WAIT_PHASE.WAITING_FULL)) {

                // 1 from wos_ingestion_status INGESTING to FULL
                List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesOfLogicalTableId(logicalTable.getId());
                if (null == physicalTables) {
                    logger.warn("no physical table for logicalTableId={}", logicalTable.getId());
                    Terminator.beginShutdownPhase("no physical table for logicalTableId=" + logicalTable.getId());
                    phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
                    return true;
                }

                List<PhysicalTableBean> ingestings = physicalTables.stream()
                        .filter(t -> (t.getWosStatus() != null && t.getTableFormat() != null))
                        .filter(t -> t.getTableFormat().equalsIgnoreCase("KUDU"))
                        .filter(t -> t.getWosStatus().equalsIgnoreCase("INGESTING")).collect(Collectors.toList());
                // Nothing INGESTING means the switch to FULL is done or was never needed, so the
                // refcount wait begins in this same call.
                if (ingestings.size() == 0) {
                    // done FULL
                    phase = WAIT_PHASE.WAITING_REF_CNT_ZERO;
                } else {
                    // Can leave the phase unchanged when the tables are not yet full, so the next
                    // call repeats this step.
                    markIngestingAsFull(logicalTable, ingestings);
                }
            }

            if (phase.equals(WAIT_PHASE.WAITING_REF_CNT_ZERO)) {
                // 2 ref==0
                List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesOfLogicalTableId(logicalTable.getId());
                if (null == physicalTables) {
                    logger.warn("no physical table for logicalTableId={}", logicalTable.getId());
                    Terminator.beginShutdownPhase("no physical table for logicalTableId=" + logicalTable.getId());
                    phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
                    return true;
                }
                List<PhysicalTableBean> fulls = physicalTables.stream()
                        .filter(t -> (t.getWosStatus() != null && t.getTableFormat() != null))
                        .filter(t -> t.getTableFormat().equalsIgnoreCase("KUDU"))
                        .filter(t -> t.getWosStatus().equalsIgnoreCase("FULL")).collect(Collectors.toList());
                // No FULL KUDU tables leaves no refcount to wait for, so the work finishes.
                if (fulls.size() == 0) {
                    phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
                } else {
                    // Passes the whole list; processWaitingRefCntZeroStatus does its own FULL and
                    // KUDU filtering.
                    processWaitingRefCntZeroStatus(logicalTable, physicalTables);
                }
            }
            // True only once FINISH is reached; the exception path below also returns true, after
            // starting shutdown.
            return phase.equals(WAIT_PHASE.FINISH);
        } catch (Exception e) {
            String s = "fail to do wait ingesting full work";
            logger.error(s, e);
            Terminator.beginShutdownPhase(s, e);
            return true;
        }
    }

    /**
     * Moves to FINISH once every KUDU physical table in FULL status has an ingest_refcnt of zero.
     */
    public void processWaitingRefCntZeroStatus(TableBean logicalTable, List<PhysicalTableBean> physicalTables) {
        // Starts true so an empty FULL list finishes; any nonzero refcount keeps the phase as it
        // is. Example: refcounts 0, 2, 0 keep waiting, while 0, 0, 0 reach FINISH.
        boolean isAllPhysicalTableMoveOutOver = true;
        List<PhysicalTableBean> fulls = physicalTables.stream()
                .filter(t -> "KUDU".equals(t.getTableFormat()) && "FULL".equals(t.getWosStatus()))
                .collect(Collectors.toList());
        for (PhysicalTableBean table : fulls) {
            if (table.getIngestRefcnt() != 0) {
                isAllPhysicalTableMoveOutOver = false;
            }
            // A negative count also blocks FINISH, because it is nonzero, and is logged as a
            // warning as well.
            if (table.getIngestRefcnt() < 0) {
                logger.warn("physical table refcnt <0 probably bug. table={}", table.toString());
            }
        }
        if (isAllPhysicalTableMoveOutOver) {
            phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
        }
    }

    private void markIngestingAsFull(TableBean logicalTable, List<PhysicalTableBean> ingestings) throws Exception {
        // doublle check and modify wos_ingestions_status
        // 1.1 still ingesting
        if (!isIngestingFull(ingestings)) {
            if (LoaderDaemon.verboseLogOn) {
                logger.debug("still waiting full, projectId={}", getProjectId());
            }
            return;
        }

        // 1.3 mark ingestings as full
        if (ingestings.size() == 0) {
            logger.warn("no physical table for logicalTableId={}", logicalTable.getId());
            Terminator.beginShutdownPhase("no physical table for logicalTableId=" + logicalTable.getId());
            phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
            return;
        }
        if (ingestings.size() > 0) {
            // 1 mark ingestings as full
            int affectedPhysicalTableCnt = new MetaClient().updatePhysicalTableWosStatus(
                    ingestings.stream().map(t -> t.getId()).collect(Collectors.toSet()), "INGESTING", "FULL");
            logger.info("mark table as full, tableNames=[{}], affectedCnt={}",
                    Joiner.on(",").join(ingestings.stream().map(t -> t.getTableName()).collect(Collectors.toList())),
                    affectedPhysicalTableCnt);
            if (affectedPhysicalTableCnt < ingestings.size()) {
                logger.warn("wos status change from INGESTING to FULL finished, affectedRows not match. "
                        + "affectedRowsCnt={}, ingestings.size()={}", affectedPhysicalTableCnt, ingestings.size());
            }
            // 2 double check, no INGESTING remain
            PhysicalTableDao physicalTableDao2 = new PhysicalTableDao();
            // Any KUDU table still exactly INGESTING after the update ends the work with shutdown,
            // with no retry.
            long finalIngestingCnt = physicalTableDao2.getPhysicalTablesOfLogicalTableId(logicalTable.getId()).stream()
                    .filter(t -> t.getWosStatus() != null && t.getTableFormat() != null)
                    .filter(t -> t.getWosStatus().equals("INGESTING") && t.getTableFormat().equals("KUDU")).count();
            if (finalIngestingCnt > 0) {
                String s = "logical bug, ingesting tables still exists after update, finalIngestingCnt="
                        + finalIngestingCnt;
                logger.error(s);
                Terminator.beginShutdownPhase(s);
                phase = IngestingFullWaitWork.WAIT_PHASE.FINISH;
                return;
            }
            // Success moves to the refcount wait, which doCheckFinish then checks within the same
            // call.
            phase = WAIT_PHASE.WAITING_REF_CNT_ZERO;
            logger.debug("still waiting projectId={} event ingesting ref_cnt=0", getProjectId());
        }
    }

    /**
     * check(ingestings) runs just before isFull() is read, and both are skipped when
     * isNeedCheckStrict returns false, which counts as not full.
     */
    private boolean isIngestingFull(List<PhysicalTableBean> ingestings) {
        if (!ingestingCheck.isNeedCheckStrict(ingestings)) {
            return false;
        }

        ingestingCheck.check(ingestings);
        return ingestingCheck.isFull();
    }

}
