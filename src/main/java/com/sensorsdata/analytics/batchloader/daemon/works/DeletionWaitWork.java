/*
 * Waits for the project to have a deletion task in phase WAITING. doLaunch does nothing, and
 * doCheckFinish polls DeletionRequestManager on each call. The work is finished only when the
 * waiting task exists and is in WAITING; a task in any other phase is logged as a warning and
 * counts as not finished.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.daemon.task.DeletionTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletionWaitWork extends WorkBase
{
    private static final Logger logger = LoggerFactory.getLogger(DeletionWaitWork.class);

    public DeletionWaitWork(int projectId)
    {
        super(projectId);
    }

    @Override
    public void doLaunch()
    {

    }

    @Override
    public boolean doCheckFinish()
    {
        DeletionTask task = DeletionRequestManager.getWaitingTask(this.getProjectId());
        if (null != task)
        {
            if (task.getPhase().equals(DeletionTask.DELETION_PHASE.WAITING))
            {
                return true;
            }
            else
            {
                logger.warn("DeletionWaitWork get task with bad phase, task={}", task.toString());
                return false;
            }
        }
        return false;
    }
}
