/*
 * Picks the next work uniformly at random among the works given to init that are not FINISHED, and
 * falls back to any work when all of them are finished; didRun does nothing.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute.schedule;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 随机调度：从未完成的任务中随机选取下一个任务
 */
public class RandomScheduling extends ScheduleAlgorithm {
    private static final Logger logger = LoggerFactory.getLogger(RandomScheduling.class);
    private static final Random random = new Random();

    /**
     * 原始的用户自定义任务集合
     */
    private List<WorkBase> originalWorks = new ArrayList<>();

    @Override
    public void init(List<WorkBase> works) {
        // Appends rather than replaces, so a second init keeps the earlier works and lists
        // duplicates, which then have a higher chance of being picked.
        works.forEach(w -> {
            originalWorks.add(w);
        });
    }

    @Override
    public WorkBase nextWork() {
        List<WorkBase> filterList = originalWorks.stream()
                .filter(w -> w.getStatus().equals(WorkBase.WorkStatus.FINISHED) == false)
                .collect(Collectors.toList());
        if (filterList.size() == 0) {
            // 所有任务都已完成时，从全部任务中随机返回一个
            logger.warn("all works are in finished status, worksSize={}", originalWorks.size());
            // When originalWorks is empty, nextInt(0) throws IllegalArgumentException, so init
            // must have received at least one work before nextWork is called.
            return originalWorks.get(random.nextInt(originalWorks.size()));
        } else {
            return filterList.get(random.nextInt(filterList.size()));
        }
    }

    @Override
    public void didRun(WorkBase runnedWork) {
    }
}
