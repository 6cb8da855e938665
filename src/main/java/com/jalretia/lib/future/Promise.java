/*
 * Adapts Netty's progressive promise to the Future interface with a typed failure: the constructor
 * fixes the exception class, cause() converts the stored failure to it, and syncAndGet() blocks,
 * then returns the value or throws that typed exception. Each Netty method whose return type is
 * narrowed here calls super and returns this, so calls can be chained with the Future type.
 */
package com.jalretia.lib.future;

import com.tordara.jalretia.lib.future.Future;
import io.netty.util.concurrent.BlockingOperationException;
import io.netty.util.concurrent.DefaultProgressivePromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.ProgressiveFuture;

public class Promise<V, E extends Exception> extends
   DefaultProgressivePromise<V> implements Future<V, E>
{
   /**
    * Used by cause() to recognise and cast the stored failure; failures of other checked types are
    * thrown wrapped.
    */
   private final Class<E>          mExceptionType;

   public Promise(Class<E> exceptionType) {
      // The immediate executor runs listener callbacks on the thread that completes the promise,
      // not on an event loop.
      super(ImmediateEventExecutor.INSTANCE);
      mExceptionType = exceptionType;
   }

   @Override
   protected void checkDeadLock() {

      // Throws only when some other executor is set and the caller is inside its event loop; with
      // the executor passed in the constructor, blocking waits are allowed.
      EventExecutor e = executor();
      if ( e != null
        && e != ImmediateEventExecutor.INSTANCE
        && e.inEventLoop()
      ) {
         throw new BlockingOperationException();
      }
   }

   @Override
   public Promise<V, E> setSuccess(V result) {
      super.setSuccess(result);
      return this;
   }

   @Override
   public Promise<V, E> setFailure(Throwable cause) {
      super.setFailure(cause);
      return this;
   }

   @Override
   public V syncAndGet() throws E {
      try {
         // An interrupt is wrapped in a RuntimeException because this method declares only E.
         while(!isDone()) {
            sync();
         }
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }

      if (!isDone()) {
         throw new RuntimeException();
      } else if (!isSuccess()) {
         // cause() makes a failure of type E surface as E, and any other failure surface
         // unchecked.
         throw cause();
      }

      // On success returns the stored value, which is null for a promise completed with
      // setSuccess(null).
      return getNow();
   }

   @Override
   public E cause() {
      // Returns null while pending or after success, and the failure cast to E when it is one. It
      // throws a stored RuntimeException directly, and wraps any other failure in a new
      // RuntimeException. Example: with E = IOException, a stored FileNotFoundException is
      // returned, while a stored InterruptedException is thrown wrapped.
      Throwable cause = super.cause();
      if (cause == null) {
         return null;
      } else if ( mExceptionType.isInstance(cause)) {
         return mExceptionType.cast(cause);
      } else if (RuntimeException.class.isInstance(cause)) {
         throw RuntimeException.class.cast(cause);
      }
      throw new RuntimeException(cause);
   }

   @Override
   public Promise<V, E> addListener(
      GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener
   ) {
      super.addListener(listener);
      return this;
   }

   @Override
   public Promise<V, E> addListeners(
      GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners
   ) {
      super.addListeners(listeners);
      return this;
   }

   @Override
   public Promise<V, E> removeListener(
      GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener
   ) {
      super.removeListener(listener);
      return this;
   }

   @Override
   public Promise<V, E> removeListeners(
      GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners
   ) {
      super.removeListeners(listeners);
      return this;
   }

   @Override
   public Future<V, E> addListener(
      GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener
   ) {
      super.addListener(listener);
      return this;
   }

   @Override
   public Future<V, E> addListeners(
      GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners
   ) {
      super.addListeners(listeners);
      return this;
   }

   @Override
   public Future<V, E> removeListener(
      GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener
   ) {
      super.removeListener(listener);
      return this;
   }

   @Override
   public Future<V, E> removeListeners(
      GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners
   ) {
      super.removeListeners(listeners);
      return this;
   }

   @Override
   public Promise<V, E> sync() throws InterruptedException {
      super.sync();
      return this;
   }

   @Override
   public Promise<V, E> syncUninterruptibly() {
      super.syncUninterruptibly();
      return this;
   }

   @Override
   public Promise<V, E> await() throws InterruptedException {
      super.await();
      return this;
   }

   @Override
   public Promise<V, E> awaitUninterruptibly() {
      super.awaitUninterruptibly();
      return this;
   }
}
