/*
 * Merges a fixed set of Netty futures into one promise. That promise succeeds with null once every
 * future has succeeded, or fails with the cause of the first one to fail. The constructor copies
 * the list and registers itself on each future, and every completion is handled under one lock
 * that guards the pending list and the failed flag.
 */
package com.tordara.jalretia.lib.future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

public final class FutureAggregator<V, E extends Exception> implements FutureListener {
  private final ArrayList<io.netty.util.concurrent.Future> mFutures  ;
  private final Promise<V, E>                              mPromise  ;
  private final Class<E>                                   mExceptionType;
  private boolean                                          mIsFailed ;
  private final Lock                                       mLock     = new ReentrantLock();

  public FutureAggregator( final Class<E> exceptionType, @Nonnull io.netty.util.concurrent.Future... futures) {
    this(exceptionType, Arrays.asList(futures));
  }

  public FutureAggregator( final Class<E> exceptionType, List<io.netty.util.concurrent.Future> futures) {
    mExceptionType = exceptionType;
    mIsFailed = false;
    mFutures  = new ArrayList<>( futures );
    mPromise  = new Promise<>( mExceptionType );

    for (io.netty.util.concurrent.Future future : futures) {
      future.addListener(this);
    }
  }

  public Future<V, E> future() {
    return mPromise;
  }

  @Override
  public void operationComplete(io.netty.util.concurrent.Future future) throws Exception {
    mLock.lock();
    try {
      // A completed future must still be pending, or an unchecked exception is raised. After the
      // first failure, later completions are only removed, so the promise is settled once. For
      // example, with three futures where the second fails, the failure is set on that callback.
      boolean existed = mFutures.remove(future);
      if (!existed) {
        throw new RuntimeException();
      } else if (!future.isSuccess() && !mIsFailed) {
        mIsFailed = true;
        mPromise.setFailure(future.cause());
      } else if (mFutures.isEmpty() && !mIsFailed) {
        mPromise.setSuccess(null);
      }
    } finally {
      mLock.unlock();
    }
  }
}
