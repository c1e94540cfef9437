/*
 * Hands out reusable StrBuilder nodes kept per thread. getInstance borrows one from the calling
 * thread's pool. Calling toString or build on a node copies out its text and puts the node back,
 * where beforeRelease clears it. Each thread keeps at most 8 idle nodes and drops any extra. A
 * node should not be used after its text is taken, since it may be handed out again.
 */
package com.sensorsdata.analytics.common.utils;

import org.apache.commons.lang3.text.StrBuilder;

public class StrBuilderPool extends SimpleThreadLocalObjectPool<StrBuilderPool.StrBuilderNode> {

    /**
     * 对象池默认大小
     */
    private static final int POOL_MAX_SIZE = 8;
    private static StrBuilderPool instance = new StrBuilderPool(POOL_MAX_SIZE);
    public static StrBuilderNode getInstance() {
        return instance.borrow();
    }

    private StrBuilderPool(int poolMaxSize) {
        super(poolMaxSize);
    }

    @Override
    public StrBuilderNode createObject() {
        return new StrBuilderNode(this);
    }

    @Override
    protected void beforeRelease(StrBuilderNode object) {
        // 清理上次残留
        object.clear();
    }

    public static class StrBuilderNode extends StrBuilder {
        private final StrBuilderPool strBuilderPool;

        StrBuilderNode(StrBuilderPool strBuilderPool){
            this.strBuilderPool = strBuilderPool;
        }

        @Override
        public String toString() {
            // The text is copied before release because release clears the buffer.
            String result = super.toString();
            this.strBuilderPool.release(this);

            return result;
        }

        @Override
        public String build() {
            return toString();
        }
    }
}
