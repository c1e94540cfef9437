/*
 * Adds columns to a project's event and profile tables as a background job. doLaunch looks up both
 * logical tables and their physical tables, packs them into a column-adder context and submits an
 * update task to the shared long-job runner, keeping its future. doCheckFinish then polls that
 * future. A failed lookup or a task exception begins daemon shutdown rather than retrying. The
 * task and future fields carry state from launch to check, so a check before any launch sees a
 * null future and reports finished.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableSchemaUpdater;
import com.sensorsdata.analytics.batchloader.daemon.threads.LongJobRunner;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.utils.Timer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaChangeExecuteWork extends ReSetterWorkBase {

    private static final Logger logger = LoggerFactory.getLogger(SchemaChangeExecuteWork.class);

    /**
     * Set by doLaunch and read by doCheckFinish; both stay null when launch fails before
     * submitting.
     */
    private Callable<Integer> task = null;
    private Future<Integer> future = null;

    public SchemaChangeExecuteWork(int projectId) {
        super(projectId);
    }

    @Override
    public void doLaunch() {
        // Reset first so that a relaunch whose lookup fails does not leave the previous run's
        // future for doCheckFinish to poll.
        task = null;
        future = null;

        try {
            TableSchemaUpdater.ColumnAdderContext context = new TableSchemaUpdater.ColumnAdderContext();
            TableDao tableDao = new TableDao();
            PhysicalTableDao physicalTableDao = new PhysicalTableDao();
            // Type 0 is taken as the event table and type 1 as the profile table; only the first
            // match of each is used.
            TableBean eventLogicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 0);
            TableBean profileLogicalTable = tableDao.getTableByProjectAndTypeFirst(getProjectId(), 1);
            // Both tables are required; if either is missing, shutdown begins and future stays
            // null, so doCheckFinish reports finished at once.
            if (null == eventLogicalTable || null == profileLogicalTable) {
                String err = String.format("fail to add columns. tables not ready for projectId=%d, eventLogicalTable=%s, profileLogicalTable=%s",
                        this.getProjectId(), ObjectUtils.identityToString(eventLogicalTable), ObjectUtils.identityToString(profileLogicalTable));
                logger.error(err);
                Terminator.beginShutdownPhase(err);
                return;
            }
            List<PhysicalTableBean> eventPhysicalTableList = physicalTableDao.getPhysicalTablesOfLogicalTableId(eventLogicalTable.getId());
            List<PhysicalTableBean> profilePhysicalTableList = physicalTableDao.getPhysicalTablesOfLogicalTableId(profileLogicalTable.getId());
            context.setEventPhysicalTableList(eventPhysicalTableList);
            context.setProfilePhysicalTableList(profilePhysicalTableList);
            context.setEventTable(eventLogicalTable);
            context.setProfileTable(profileLogicalTable);
            context.setProject(getProjectId());

            TableSchemaUpdater updater = new TableSchemaUpdater();
            // The lambda captures context and updater, and a fresh TableMeta is created only when
            // the job actually runs. It always returns 0, so the non-zero warning in doCheckFinish
            // can only come from an exception path, never from this return.
            task = () -> {
                updater.addColumns(context, TableMeta.create());
                return 0;
            };
            future = LongJobRunner.getInstance().submit(task);
        }
        catch (Exception e) {
            // Exceptions from the DAOs or from submit land here; submit is the last step, so
            // future is still null in every such case.
            logger.error("fail to add columns. projectId={}", this.getProjectId(), e);
            Terminator.beginShutdownPhase(String.format("fail to add columns. projectId=%d", this.getProjectId()), e);
        }
    }

    @Override
    public boolean doCheckFinish() {
        // Returns false until the job is done, so get() below is only called on a completed
        // future. With no future, launch already began shutdown, so the work counts as finished.
        if (future == null) {
            return true;
        }
        if (future.isDone()) {
            // get() is retried after each interruption with a 3 second sleep; the future is
            // already done, so get() normally returns without blocking.
            while (true) {
                try {
                    Integer ret = future.get();
                    if (ret != null && ret != 0) {
                        logger.warn("column adding work got non-zero ret code, ret={}", ret);
                    }
                    return true;
                }
                catch (InterruptedException ignored) {
                    Timer.sleepSec(3);
                }
                catch (ExecutionException e) {
                    // A failure inside addColumns arrives wrapped in ExecutionException; shutdown
                    // begins, but the work still reports finished so it is not polled again.
                    logger.warn("column adding work got exception.", e);
                    Terminator.beginShutdownPhase(String.format("exception while column adding work running. projectId=%d", this.getProjectId()), e);
                    return true;
                }
            }
        }
        else {
            return false;
        }
    }

}
