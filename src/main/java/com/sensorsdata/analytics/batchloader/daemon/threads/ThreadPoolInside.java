/*
 * Gives a subclass a fixed pool of 30 threads, created when the instance is built, with submit and
 * shutdown passed straight through to it. getThreadPoolSize tells the subclass how many tasks can
 * run at once.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ThreadPoolInside {
    private static final int THREAD_POOL_SIZE = 30;

    public int getThreadPoolSize() {
        return THREAD_POOL_SIZE;
    }

    protected ExecutorService getThreadPoolImpl() {
        return threadPoolImpl;
    }

    private ExecutorService threadPoolImpl;

    {
        // This instance initializer runs before any subclass constructor body, so the pool exists
        // before run or submit is called.
        threadPoolImpl = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }


    public void shutdown() {
        threadPoolImpl.shutdown();
    }

    public <T> Future<T> submit(Callable<T> task) {
        return threadPoolImpl.submit(task);
    }
}
