package com.tordara.jalretia.lib.future;

/**
 * Forwards a future's failure to a promise; on success the handler decides how to complete it.
 */
public class FutureFailureListener<P, V, E extends Exception> implements FutureListener<V, E> {

  private final Promise<P, E> mPromise;

  private final FutureSuccessHandler<P, V, E> mFutureSuccessHandler;

  public FutureFailureListener(Promise<P, E> promise) {
    // The default handler completes the promise with null and discards the value.
    this(promise, new FutureSuccessHandler<P, V, E>() {
      @Override
      public void handle(final Promise<P, E> promise, final V value) {
        promise.setSuccess(null);
      }
    });
  }

  public FutureFailureListener(final Promise<P, E> promise, final FutureSuccessHandler<P, V, E> futureSuccessHandler) {
    mPromise = promise;
    mFutureSuccessHandler = futureSuccessHandler;
  }

  @Override
  public void operationComplete(Future<V, E> future) throws Exception {
    if (future.isSuccess()) {
      // get() does not block here because the future is already done.
      mFutureSuccessHandler.handle(mPromise, future.get());
    }
    else {
      // because of the promise model in which you can set success or failure only once,
      // if the future fails the promise has already set the failure
      if (!mPromise.isDone()) {
        mPromise.setFailure(future.cause());
      }
    }
  }

  public interface FutureSuccessHandler<P, V, E extends Exception> {
    public void handle(Promise<P, E> promise, V value);
  }
}
