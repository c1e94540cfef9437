/*
 * Groups one waiting work with the works it depends on, and reports through checkAll whether every
 * dependency has reached FINISHED status; the waiter and description are only stored here.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute.relation;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DependentRelation {
    private final String desc;
    private WorkBase waiter;
    private List<WorkBase> dependencies = new ArrayList<>();

    public DependentRelation(String desc, WorkBase waiter) {
        this.desc = desc;
        this.waiter = waiter;
    }

    public WorkBase getWaiter() {
        return waiter;
    }

    public void addDependency(WorkBase workBase) {
        dependencies.add(workBase);
    }

    public List<WorkBase> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }


    /**
     * Stops at the first dependency that is not FINISHED; with no dependencies added the loop
     * never runs and the result is true, so an empty relation never holds its waiter back.
     */
    public boolean checkAll(){
        boolean allFinish = true;
        for (WorkBase workBase : dependencies) {
            if (workBase.getStatus().equals(WorkBase.WorkStatus.FINISHED)) {
                continue;
            } else {
                allFinish = false;
                break;
            }
        }
        return allFinish;

    }


}
