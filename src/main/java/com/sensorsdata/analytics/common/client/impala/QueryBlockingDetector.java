/*
 * Keeps a static record of SQL queries across the process. trackQuery gives each query a rising id
 * and a start time and stores it among the running queries. finishQuery stamps the end time, moves
 * the query to the finished list and trims that list to the newest ten. getSlowQueries and
 * getAllQueries read both collections under their locks. Only finishQuery removes a running entry,
 * so each trackQuery needs a matching finishQuery with the returned id.
 */
package com.sensorsdata.analytics.common.client.impala;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * This class helps to debug impala query.
 * It tracks running queries and keeps the most recently finished ones.
 */

public class QueryBlockingDetector {
    /**
     * incrementAndGet makes the first id 1.
     */
    private static final AtomicLong autoIncrementId = new AtomicLong(0L);
    /**
     * Sorted by id, so running queries are listed in the order they were tracked.
     */
    private static Map<Long, QueryTracker> queries = Collections.synchronizedMap(new TreeMap<>());
    private static List<ImmutablePair<Long, QueryTracker>> finishedQueries = Collections.synchronizedList(new ArrayList<>());

    /**
     * Makes remove, add and trim one step with respect to getAllQueries, so a reader never sees a
     * query in both collections or in neither.
     */
    private final static Object removeLock = new Object();

    public static class QueryTracker implements Comparable<QueryTracker> {
        private String sql;
        private long startTime;
        private long endTime;
        private boolean done;

        public String getSql() {
            return sql;
        }

        public long getStartTime() {
            return startTime;
        }

        public QueryTracker(String sql, long startTime) {
            this.sql = sql;
            this.startTime = startTime;
            this.endTime = 0;
            this.done = false;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Orders by SQL text, then by start time. Same SQL started at 100 and 250 gives -1; the
         * sign is returned directly so that the long difference is never cut down to an int.
         */
        @Override
        public int compareTo(QueryTracker o) {
            int sqlCompare = this.getSql().compareTo(o.getSql());
            if (sqlCompare != 0) {
                return sqlCompare;
            } else {
                long timeGap = this.getStartTime() - o.getStartTime();
                if (timeGap != 0) {
                    if (timeGap > 0) {
                        return 1;
                    }
                    if (timeGap < 0) {
                        return -1;
                    }
                }
            }
            return 0;
        }
    }

    public QueryBlockingDetector() {
    }

    public static ImmutablePair<Long, QueryTracker> trackQuery(String fixedSql) {
        Long id = autoIncrementId.incrementAndGet();
        QueryTracker tracker = new QueryTracker(fixedSql, System.currentTimeMillis());
        queries.put(id, tracker);
        return new ImmutablePair<>(id, tracker);
    }

    public static void finishQuery(long id) {
        QueryTracker tracker = queries.get(id);
        if (null != tracker) {
            tracker.setEndTime(System.currentTimeMillis());
        }

        synchronized (removeLock) {
            queries.remove(id);
            finishedQueries.add(new ImmutablePair<>(id, tracker));

            int finishedSize = finishedQueries.size();
            // 保留最近10条记录
            int threshold = Math.max(0, finishedSize - 10);
            finishedQueries.subList(0, threshold).clear();
        }

    }

    // milliseconds
    public static List<QueryTracker> getSlowQueries(long threshold) {
        // Only queries not yet done that started more than threshold milliseconds ago qualify.
        long currentTime = System.currentTimeMillis();
        // Streaming over a synchronized map's view must hold the map's own lock.
        synchronized (queries) {
            return queries.values().stream()
                    .filter(tracker -> !tracker.isDone())
                    .filter(tracker -> currentTime - tracker.getStartTime() > threshold)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Returns running queries in id order, followed by up to ten finished ones, oldest first.
     */
    public static List<QueryTracker> getAllQueries() {
        synchronized (removeLock) {
            List<QueryTracker> allQueries;
            synchronized (queries) {
                allQueries = queries.values().stream().collect(Collectors.toList());
            }
            synchronized (finishedQueries) {
                allQueries.addAll(finishedQueries.stream().map(immutablePair -> immutablePair.getRight()).collect(Collectors.toList()));
            }
            return allQueries;
        }
    }

}
