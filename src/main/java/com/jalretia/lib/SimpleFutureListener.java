/*
 * Copies a finished Future's outcome into a Promise: the value on success, otherwise the cause.
 * Any exception thrown by the promise propagates out of operationComplete.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureListener;
import com.tordara.jalretia.lib.future.Promise;

public class SimpleFutureListener<V, E extends Exception> implements FutureListener<V, E>
{

  public SimpleFutureListener(
    Promise<V, E> rPromise
  )
  {
    mPromise = rPromise;
  }

  public void operationComplete(
    Future<V, E> rFuture
  ) throws Exception
  {
    if (rFuture.isSuccess()) {
      mPromise.setSuccess(rFuture.get());
    } else {
      mPromise.setFailure(rFuture.cause());
    }
  }

  private final Promise<V, E> mPromise;

}
