/*
 * Hands out works in a fixed cyclic order over the list given to init, skipping FINISHED ones,
 * using one endless iterator that keeps its position between nextWork calls.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute.schedule;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.collect.Iterables;

public class RoundRobinScheduling extends ScheduleAlgorithm {
    private static final Logger logger = LoggerFactory.getLogger(RoundRobinScheduling.class);

    /**
     * 原始的用户自定义任务集合
     */
    private List<WorkBase> originalWorks = new ArrayList<>();

    private Iterator<WorkBase> iter;

    @Override
    public void init(List<WorkBase> works) {
        works.forEach(w -> {
            originalWorks.add(w);
        });
        // init must run before nextWork because iter is null until here; a second init appends to
        // the list and replaces the iterator, restarting from the first work.
        iter = Iterables.cycle(originalWorks).iterator();
    }

    @Override
    public WorkBase nextWork() {
        // 找到第一个可以运行的任务
        int testedCount = originalWorks.size();

        // 检查一轮所有任务，做roundRobinScheduling
        for (int i = 0; i < testedCount; i++) {
            // 循环迭代器，不会结束
            WorkBase workBase = iter.next();
            // Example: works A (finished), B and C with the cursor before A; one call visits A and
            // returns B, and the next call starts at C.
            if (workBase.getStatus().equals(WorkBase.WorkStatus.FINISHED) == false) {
                return workBase;
            }
        }

        // 所有任务都已完成时，直接返回下一个任务
        return iter.next();

    }

    @Override
    public void didRun(WorkBase runnedWork) {
    }
}
