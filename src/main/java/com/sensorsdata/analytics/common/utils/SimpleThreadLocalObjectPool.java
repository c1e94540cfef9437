package com.sensorsdata.analytics.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each thread has its own pool and its own creation counter, so borrow and release need no
 * locking. An object released on another thread joins that thread's pool.
 */
public abstract class SimpleThreadLocalObjectPool<T> {

    private static final Logger logger = LoggerFactory.getLogger(SimpleThreadLocalObjectPool.class);

    /**
     * 对象池最大容量，对象个数超过这个值时，新 borrow 的对象在 release 时不会添加到对象池中
     */
    private final int poolMaxSize;

    /**
     * 对象池， release 和 borrow 都在此对象池中获取
     */
    private final ThreadLocal<Deque<T>> objects;

    /**
     * 当前线程创建 Object 的总个数
     */
    private final ThreadLocal<AtomicInteger> createObjectCounter;

    /**
     * 对象池构造函数
     *
     * @param poolMaxSize 对象池最大大小
     */
    SimpleThreadLocalObjectPool(int poolMaxSize) {
        super();
        this.poolMaxSize = poolMaxSize;
        this.objects = ThreadLocal.withInitial(() -> new ArrayDeque<>(poolMaxSize));
        this.createObjectCounter = ThreadLocal.withInitial(() -> new AtomicInteger(0));
    }

    /**
     * 创建对象，提供给子类实现
     *
     * @return 生成的对象
     */
    public abstract T createObject();

    /**
     * 对象 borrow 之前 hook ，用于执行初始化操作
     *
     * @param object borrow 的对象
     */
    protected void beforeBorrow(T object) {

    }

    /**
     * 从对象池中借出一个对象
     *
     * @return 对象池中借出的一个对象，需要使用者执行 release
     */
    public T borrow() {
        // Last in, first out: the most recently released object is reused first.
        T object = objects.get().pollLast();
        if (object == null) {
            object = createObject();
            AtomicInteger createObjectCount = createObjectCounter.get();
            // The counter only grows. Every creation after the first poolMaxSize on this thread is
            // logged.
            if (createObjectCount.incrementAndGet() > poolMaxSize) {
                logger.debug("Pool create object instance, count: {}", createObjectCount.get());
            }
        }

        beforeBorrow(object);
        return object;
    }

    /**
     * 对象 release 之前 hook ，用于执行清理工作
     *
     * @param object release 的对象
     */
    protected void beforeRelease(T object) {

    }

    /**
     * 把对象放回对象池，需要使用者保证 borrow 和 release 的调用是同一个线程
     *
     * @param object 放回的对象
     */
    public void release(T object) {

        if (object == null) {
            return;
        }

        // The hook runs even when the pool is full and the object is then dropped.
        beforeRelease(object);
        Deque<T> pool = objects.get();
        if (pool.size() >= poolMaxSize) {
            return;
        }

        pool.addLast(object);
    }
}
