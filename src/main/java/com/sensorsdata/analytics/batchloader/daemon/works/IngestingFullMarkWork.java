/*
 * Marks a project's KUDU physical tables that are still in INGESTING wos status as FULL, all
 * within doLaunch, while doCheckFinish always returns true. It takes the project's first table of
 * type 0 as the logical table and loads its physical tables. It keeps KUDU tables whose status is
 * INGESTING, with both fields non-null and compared case-insensitively. Those tables are updated
 * through BatchLoaderMetaClient, each one's ingesting refcount is cleared, and the physical tables
 * are read again to confirm none remain INGESTING. A missing logical table, a null physical-table
 * list, a leftover INGESTING table or any exception starts the shutdown phase.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class IngestingFullMarkWork extends WorkBase {

    private static final Logger logger = LoggerFactory.getLogger(IngestingFullMarkWork.class);

    public IngestingFullMarkWork(int projectId) {
        super(projectId);
    }

    @Override
    public void doLaunch() {
        try {
            // 0 确认是否未有逻辑表
            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            // The first table of type 0 is used as the logical table; null stops the work and
            // starts shutdown.
            TableBean logicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);
            if (null == logicalTable) {
                logger.warn("no logical table for projectId={}", getProjectId());
                Terminator.beginShutdownPhase("no logical table for projectId=" + getProjectId());
                return;
            }

            // 1 from wos_ingestion_status INGESTING to FULL
            List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesOfLogicalTableId(logicalTable.getId());
            if (null == physicalTables) {
                logger.warn("no physical table for logicalTableId={}", logicalTable.getId());
                Terminator.beginShutdownPhase("no physical table for logicalTableId=" + logicalTable.getId());
                return;
            }

            // The null filter runs first so the case-insensitive comparisons never see null; a
            // table with either field null is never marked.
            List<PhysicalTableBean> ingestings = physicalTables.stream()
                    .filter(t -> (t.getWosStatus() != null && t.getTableFormat() != null))
                    .filter(t -> t.getTableFormat().equalsIgnoreCase("KUDU"))
                    .filter(t -> t.getWosStatus().equalsIgnoreCase("INGESTING")).collect(Collectors.toList());
            // With no INGESTING tables nothing is written and doLaunch returns without error.
            if (ingestings.size() != 0) {
                markIngestingAsFull(logicalTable, ingestings);
            }
        } catch (Exception e) {
            String s = "fail to do wait ingesting full work";
            logger.error(s, e);
            Terminator.beginShutdownPhase(s, e);
            return;
        }
    }

    /**
     * Expects a non-empty list; an empty one is treated like missing physical tables and starts
     * shutdown.
     */
    private void markIngestingAsFull(TableBean logicalTable, List<PhysicalTableBean> ingestings) throws Exception {
        // doublle check and modify wos_ingestions_status

        // 1.3 mark ingestings as full
        if (ingestings.size() == 0) {
            logger.warn("no physical table for logicalTableId={}", logicalTable.getId());
            Terminator.beginShutdownPhase("no physical table for logicalTableId=" + logicalTable.getId());
            return;
        }
        if (ingestings.size() > 0) {
            // 1 mark ingestings as full
            BatchLoaderMetaClient client = new BatchLoaderMetaClient();
            // The affected-row count is compared with the list size below; a shortfall only logs a
            // warning and does not stop the work.
            int affectedPhysicalTableCnt = client.updatePhysicalTableWosStatus(
                    ingestings.stream().map(t -> t.getId()).collect(Collectors.toSet()), "INGESTING", "FULL");
            // Refcounts are cleared for every table in the list, whether or not its status row was
            // among the affected rows.
            for (PhysicalTableBean table : ingestings) {
                client.clearIngestingRefcnt(table);
            }
            logger.info("mark table as full, tableNames=[{}], affectedCnt={}",
                    Joiner.on(",").join(ingestings.stream().map(t -> t.getTableName()).collect(Collectors.toList())),
                    affectedPhysicalTableCnt);
            if (affectedPhysicalTableCnt < ingestings.size()) {
                logger.warn("wos status change from INGESTING to FULL finished, affectedRows not match. "
                        + "affectedRowsCnt={}, ingestings.size()={}", affectedPhysicalTableCnt, ingestings.size());
            }
            // 2 double check, no INGESTING remain
            PhysicalTableDao physicalTableDao2 = new PhysicalTableDao();
            // Re-reads from the database through a fresh DAO; matching here is exact-case, unlike
            // the first filter.
            long finalIngestingCnt = physicalTableDao2.getPhysicalTablesOfLogicalTableId(logicalTable.getId()).stream()
                    .filter(t -> t.getWosStatus() != null && t.getTableFormat() != null)
                    .filter(t -> t.getWosStatus().equals("INGESTING") && t.getTableFormat().equals("KUDU")).count();
            if (finalIngestingCnt > 0) {
                String s = "logical bug, ingesting tables still exists after update, finalIngestingCnt="
                        + finalIngestingCnt;
                logger.error(s);
                Terminator.beginShutdownPhase(s);
                return;
            }
            logger.debug("still waiting projectId={} event ingesting ref_cnt=0", getProjectId());
        }
    }


    /**
     * Reports finished after doLaunch whether doLaunch marked tables, found nothing or started
     * shutdown.
     */
    @Override
    public boolean doCheckFinish() {
        return true;
    }

}
