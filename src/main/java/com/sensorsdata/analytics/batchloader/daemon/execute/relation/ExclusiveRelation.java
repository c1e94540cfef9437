/*
 * Holds a group of mutually exclusive works and decides whether a given work may start: it must
 * itself be READY and no other member of the group may be RUNNING.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute.relation;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一种所有的任务都具备的互斥关系，任务只要互斥关系里的任务已经开始，则带跳过本次调度
 */
public class ExclusiveRelation {

    private String groupDesc="default";

    private List<WorkBase> exclusiveWorks = new ArrayList<>();

    public ExclusiveRelation(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public void addWork(WorkBase workBase) {
        exclusiveWorks.add(workBase);
    }

    public List<WorkBase> getWorks() {
        return Collections.unmodifiableList(exclusiveWorks);
    }

    /**
     * 根据互斥关系的互斥检查，给定的任务能否运行
     *
     * @param workBase 指定的任务
     * @return 能否开始运行
     */
    public boolean couldRun(WorkBase workBase) {
        // 只有处于就绪状态的任务，才会去检查互斥关系
        if (!workBase.getStatus().equals(WorkBase.WorkStatus.READY)) {
            return false;
        }
        boolean couldRun = true;
        // 扫描互斥集合里的任务
        for (WorkBase base : exclusiveWorks) {
            // Matching uses sameWork rather than reference equality, so the candidate's own entry
            // never blocks it; a candidate outside the group is still checked against every
            // member.
            if (base.sameWork(workBase)) {
                continue;
            }
            // 如果有运行状态的任务，则返回false，带跳过本次调度
            if (base.getStatus().equals(WorkBase.WorkStatus.RUNNING)) {
                couldRun = false;
                break;
            }
        }
        return couldRun;
    }

    public String getGroupDesc() {
        return groupDesc;
    }
}
