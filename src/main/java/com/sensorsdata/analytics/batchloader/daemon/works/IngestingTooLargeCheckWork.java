/*
 * Watches a project's KUDU physical tables in INGESTING status and raises a warning alarm when the
 * shared IngestingCheckImpl judges them too large. Each doCheckFinish call first asks
 * isNeedCheckLoose whether a check is due. It then loads the physical tables of the first type-0
 * table, runs check on the INGESTING ones and alarms when isTooLarge is true. doCheckFinish
 * returns false on every path, and errors start the shutdown phase.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.IngestingCheckImpl;
import com.sensorsdata.analytics.common.client.Alarmer;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestingTooLargeCheckWork extends WorkBase {

    private static final Logger logger = LoggerFactory.getLogger(IngestingTooLargeCheckWork.class);
    private final IngestingCheckImpl ingestingCheck;

    public IngestingTooLargeCheckWork(int projectId, IngestingCheckImpl ingestingCheck) {
        super(projectId);
        this.ingestingCheck = ingestingCheck;
    }

    @Override
    public void doLaunch() {
    }

    /**
     * Reads the table name and size from ingestingCheck, which doCheckFinish fills by calling
     * check just before, and passes the text to Alarmer.warn under a fixed title.
     */
    private void alarmTooLarge() throws Exception {
        String content = String
                .format("ingesting too large (kudu2parquet maybe slow), projectId=%s, table=%s, tableSize=%d",
                        getProjectId(), ingestingCheck.getCheckedTableName(), ingestingCheck.getTableSize());
        logger.warn(content);
        Alarmer.warn("CLUSTER KUDU INGESTING TABLE TOO LARGE", content);
    }

    @Override
    public boolean doCheckFinish() {
        // When no loose check is due, the call returns at once without touching the database.
        if (!ingestingCheck.isNeedCheckLoose()) {
            return false;
        }
        try {
            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            TableBean logicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);
            // A null logical table makes getId throw, and the catch below turns that into a
            // shutdown.
            List<PhysicalTableBean> physicalTables = physicalTableDao.getPhysicalTablesOfLogicalTableId(logicalTable.getId());
            if (null == physicalTables) {
                logger.warn("no physical table for logicalTableId={}", logicalTable.getId());
                Terminator.beginShutdownPhase("no physical table for logicalTableId=" + logicalTable.getId());
                return false;
            }

            List<PhysicalTableBean> ingestings = physicalTables.stream()
                    .filter(t -> (t.getWosStatus() != null && t.getTableFormat() != null))
                    .filter(t -> t.getTableFormat().equalsIgnoreCase("KUDU"))
                    .filter(t -> t.getWosStatus().equalsIgnoreCase("INGESTING")).collect(Collectors.toList());
            // With no INGESTING tables the check is skipped and no alarm is raised.
            if (ingestings.size() > 0) {
                ingestingCheck.check(ingestings);
                if (ingestingCheck.isTooLarge()) {
                    alarmTooLarge();
                }
            }
        } catch (Exception e) {
            String s = "fail to do ingesting too large check work";
            logger.error(s, e);
            Terminator.beginShutdownPhase(s, e);
        }
        // Returns false on every path, including after an alarm or an error.
        return false;
    }
}
