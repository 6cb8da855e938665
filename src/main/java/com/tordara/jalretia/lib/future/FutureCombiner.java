/*
 * Collects Netty futures added one at a time into one promise that settles only after future() has
 * been called and every added future has finished. It succeeds with null if none failed, and
 * otherwise fails with a new RuntimeException, not any future's own cause. All state is guarded by
 * one lock. The promise is settled in future() when nothing is pending, or else by the last
 * completion callback.
 */
package com.tordara.jalretia.lib.future;

import com.jalretia.lib.vfs.Null;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FutureCombiner implements FutureListener {
  private final ArrayList<io.netty.util.concurrent.Future>    mFutures;
  private Promise<Null, Exception> mPromise;
  private boolean mIsFailed = false;
  private final Lock                                       mLock;
  private boolean                                          mReady;

  public FutureCombiner() {
    mFutures = new ArrayList<>();
    mPromise = new Promise<>(Exception.class);
    mLock = new ReentrantLock();
    mReady = false;
  }

  public Promise<Null, Exception> future() {
    mLock.lock();
    try {
      mReady = true;
      if (mFutures.isEmpty()) {
        if (!mIsFailed) {
          // If all runned well: Success
          mPromise.setSuccess(null);
        } else {
          // If anything crash: Failure
          mPromise.setFailure(new RuntimeException("At least one future failed"));
        }
      }
    } finally {
      mLock.unlock();
    }
    return mPromise;
  }

  public boolean isReady() {
    mLock.lock();
    try {
      return mReady;
    } finally {
      mLock.unlock();
    }
  }

  public boolean isEmpty() {
    mLock.lock();
    try {
      return mFutures.isEmpty();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * All futures must be added before future() is called; after that, adding throws.
   */
  public void add(io.netty.util.concurrent.Future future) {
    mLock.lock();
    try {
      if (mReady) {
        throw new RuntimeException("It's not possible to add more futures");
      }
      mFutures.add(future);
      future.addListener(this);
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public void operationComplete(io.netty.util.concurrent.Future future) throws Exception {
    mLock.lock();
    try {
      // A failure is only recorded here; with two futures, one failing, the promise still settles
      // only when both are done and future() has been called.
      boolean existed = mFutures.remove(future);
      if (!existed) {
        throw new RuntimeException();
      }
      if (!future.isSuccess()) {
        mIsFailed = true;
      }

      if (mReady && mFutures.isEmpty()) {
        if (!mIsFailed) {
          mPromise.setSuccess(null);
        } else {
          mPromise.setFailure(new RuntimeException("At least one future failed"));
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * True only once sealed, drained and settled, with the promise outcome matching the failed flag.
   */
  public boolean checkIntegrity() {
    mLock.lock();
    try {
      return (mReady && mFutures.isEmpty() && mPromise.isDone() && mPromise.isSuccess() == !mIsFailed);
    } finally {
      mLock.unlock();
    }
  }
}
