/*
 * Base for per-project deletion jobs, holding a project id, a phase that starts at WAITING, a
 * cancel flag and a queue of progress text that run() implementations append to. The subclasses
 * shown report their final phase through DeletionRequestManager.
 */
package com.sensorsdata.analytics.batchloader.daemon.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class DeletionTask {
    protected int projectId;
    protected DELETION_PHASE phase;

    public enum DELETION_PHASE {
        WAITING,
        RUNNING,
        DONE,
        FAIL
    }

    /**
     * Set only by cancelTask(), as a plain field with no synchronization.
     */
    private boolean isCancelled = false;
    /**
     * A LinkedBlockingDeque built without a capacity, so its limit is Integer.MAX_VALUE.
     */
    private BlockingQueue<String> msgQ;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    DeletionTask(int projectId) {
        this.projectId = projectId;
        this.phase = DELETION_PHASE.WAITING;
        this.msgQ = new LinkedBlockingDeque<>();
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public DELETION_PHASE getPhase() {
        return phase;
    }

    public void setPhase(DELETION_PHASE phase) {
        this.phase = phase;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public abstract void run() throws Exception;

    public void cancelTask() {
        isCancelled = true;
    }

    public BlockingQueue<String> getMsgQ() {
        return msgQ;
    }

    @Override
    public String toString() {
        return "DeletionTask{" +
                " projectId=" + projectId +
                ", phase=" + phase +
                '}';
    }
}
