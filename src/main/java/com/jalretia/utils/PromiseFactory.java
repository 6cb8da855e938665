package com.jalretia.utils;

import com.tordara.jalretia.lib.future.Promise;

/**
 * Makes promises, so code that waits on them can be given another factory.
 */
public class PromiseFactory
{
  public <V, E extends Exception> Promise<V, E> build(Class<E> exceptionType)
  {
    return new Promise<V, E>(exceptionType);
  }
}
