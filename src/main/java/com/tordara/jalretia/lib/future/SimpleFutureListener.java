/*
 * Copies a finished future's result into the wrapped promise: the value on success, otherwise the
 * cause as narrowed by that future's cause().
 */
package com.tordara.jalretia.lib.future;

public class SimpleFutureListener<V,  E extends Exception> implements FutureListener<V, E> {

  private final Promise<V, E> mPromise;

  public SimpleFutureListener(final Promise<V, E> promise) {
    mPromise = promise;
  }

  @Override
  public void operationComplete(Future<V, E> veFuture) throws Exception {
    if (veFuture.isSuccess()) {
      mPromise.setSuccess(veFuture.get());
    }
    else {
      mPromise.setFailure(veFuture.cause());
    }
  }
}
