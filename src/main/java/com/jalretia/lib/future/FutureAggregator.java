package com.jalretia.lib.future;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureListener;
import com.tordara.jalretia.lib.future.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

/**
 * A {@link FutureAggregator} provides a {@link Future} which succeeds
 * when all aggregated {@link Future} succeed; if any of them fails,
 * that {@link Future} fails with the same exception as soon as
 * the first aggregated {@link Future} fails.
 *
 * A {@link FutureAggregator} can only contain {@link Future} of
 * the same type.
 *
 * @param <V> The value type of the aggregated {@link Future}.
 * @param <E> The type of the exception this {@link FutureAggregator}
 * will contain, all aggregated {@link Future} can throw only exception
 * of this type.
 */
public final class FutureAggregator<V, E extends Exception> implements FutureListener<V, E>
{
   private final  ArrayList<Future<V, E>> mFutures;
   private final  Promise<V, E>           mPromise;
   private        boolean                 mIsFailed = false;
   private final  Lock                    mLock     = new ReentrantLock();

   /**
    * Create a {@link FutureAggregator}, it registers itself as a
    * listener of every {@link Future} contained in futures.
    *
    * @param futures {@link Future} that are aggregated by
    * this {@link FutureAggregator}.
    */
   @SafeVarargs
   public FutureAggregator(
      Class<E> exceptionType,
      @Nonnull Future<V, E>... futures
   ) {
      this(exceptionType, Arrays.asList(futures));
   }

   /**
    * Create a {@link FutureAggregator}, it registers itself as a
    * listener of every {@link Future} contained in futures.
    *
    * @param futures {@link Future} that are aggregated by
    * this {@link FutureAggregator}.
    */
   public FutureAggregator(
      Class<E> exceptionType,
      List<Future<V, E>> futures
   ) {
      // The list and promise are set before any listener is registered, so a completion fired
      // during addListener still finds its future. The list holds every future from the start, so
      // an early completion cannot empty it before the rest are registered. With no futures,
      // nothing ever calls operationComplete and the promise never completes.
      mFutures = new ArrayList<>(futures);
      mPromise = new Promise<V, E>(exceptionType);

      for (Future<V, E> future : futures) {
         future.addListener(this);
      }
   }

   /**
    * Return the {@link Future} associated with this
    * {@link FutureAggregator}; it succeeds with a null value when
    * all aggregated {@link Future} succeed and fails when any of
    * them fails.
    *
    * @return A {@link Future} completed by the aggregated {@link Future}.
    */
   public Future<V, E> future() {
      return mPromise;
   }

   @Override
   public void operationComplete(
      Future<V, E> future
   ) {
      // Completions may arrive on different threads, so removal and the success or failure
      // decision are done under one lock.
      mLock.lock();
      try {
         // Each aggregated future must complete exactly once; a repeated or unknown completion
         // throws.
         boolean existed = mFutures.remove(future);
         if (!existed) {
            throw new RuntimeException();
         }

         // Only the first failure is reported. After it, later failures and the final success
         // leave the promise alone.
         if (!future.isSuccess() && !mIsFailed) {
            mIsFailed = true;
            mPromise.setFailure(future.cause());
         } else if (mFutures.isEmpty() && !mIsFailed) {
            mPromise.setSuccess(null);
         }
      } finally {
         mLock.unlock();
      }
   }

   /**
    * Progress of the aggregated futures is ignored.
    */
   public void operationProgressed(
      Future<V, E> future,
      long progress,
      long total
   ) {

   }
}
