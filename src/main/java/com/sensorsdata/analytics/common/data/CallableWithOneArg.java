/*
 * Turns one argument of type T into a Callable that yields an Integer.
 */
package com.sensorsdata.analytics.common.data;

import java.util.concurrent.Callable;

public interface CallableWithOneArg<T> {
  public Callable<Integer> getCallable(T t);
}
