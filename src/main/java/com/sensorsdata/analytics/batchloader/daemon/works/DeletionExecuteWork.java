/*
 * Runs the project's waiting deletion task. The task is fetched from DeletionRequestManager and
 * checked to belong to this project. It is then moved from WAITING to RUNNING and run
 * synchronously inside doLaunch, and doCheckFinish reports done at once. A missing task or a
 * failed phase change is only logged; a project mismatch or an exception from run starts the
 * shutdown phase.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.daemon.task.DeletionTask;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletionExecuteWork extends ReSetterWorkBase
{
    private static final Logger logger = LoggerFactory.getLogger(DeletionExecuteWork.class);

    public DeletionExecuteWork(int projectId)
    {
        super(projectId);
    }

    @Override
    public void doLaunch()
    {
        DeletionTask task = DeletionRequestManager.getWaitingTask(this.getProjectId());
        // No task to run is logged with the manager's debug dump, but it does not stop the daemon.
        if (null == task)
        {
            String error = "[bug]can not get waiting task in DeletionExecuteWork." +
                " projectId=" + this.getProjectId() +
                ", all issuing deletion tasks=" + DeletionRequestManager.dumpDebugInfo();
            logger.error(error);
            return;
        }
        // A task from another project must not be run under this work, so the mismatch is treated
        // as fatal.
        if (task.getProjectId() != this.getProjectId())
        {
            String error = String.format("[bug]task=%s not match work.projectId=%d, all issuing deletion tasks=%s",
                task.toString(), this.getProjectId(), DeletionRequestManager.dumpDebugInfo());
            logger.error(error);
            Terminator.beginShutdownPhase(error);
            return;
        }

        // The conditional phase change works as a claim. If the task is no longer WAITING, the
        // update fails and run is never called, so a task is not started twice.
        boolean result = DeletionRequestManager.updatePhaseUnderCondition(
            task,
            DeletionTask.DELETION_PHASE.WAITING,
            DeletionTask.DELETION_PHASE.RUNNING);
        if (!result)
        {
            logger.error("fail to accept deletion task, task={}", task.toString());
            return;
        }
        try
        {
            task.run();
        }
        catch (Exception e)
        {
            logger.error("failed to run deletion task.", e);
            Terminator.beginShutdownPhase("failed to run deletion task", e);
        }
    }

    @Override
    public boolean doCheckFinish()
    {
        return true;
    }
}
