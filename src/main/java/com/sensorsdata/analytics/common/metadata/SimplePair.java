/*
 * Mutable two-field holder; the no-argument constructor and setters let Jackson rebuild it from
 * JSON, and either side may be null. No equals or hashCode is defined, so two pairs with equal
 * sides are still different map keys.
 */
package com.sensorsdata.analytics.common.metadata;

/**
 * A pair written by Jackson as {"left": .., "right": ..}; manifests on disk rely on these names.
 */
public class SimplePair<L, R> {
    private L left;
    private R right;

    public SimplePair() {
    }

    public SimplePair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public void setLeft(L left) {
        this.left = left;
    }

    public R getRight() {
        return right;
    }

    public void setRight(R right) {
        this.right = right;
    }

    @Override
    public String toString() {
        return "SimplePair{left=" + left + ", right=" + right + '}';
    }
}
