/*
 * Implements the typed Future on Netty's DefaultProgressivePromise, bound to
 * ImmediateEventExecutor so listeners run on the thread that completes it. The exception class
 * given at construction is what lets cause narrow Netty's Throwable to E, and syncAndGet relies on
 * that to throw the checked type. The other overrides call the Netty method and return this with
 * the narrower type for chaining.
 */
package com.tordara.jalretia.lib.future;

import io.netty.util.concurrent.BlockingOperationException;
import io.netty.util.concurrent.DefaultProgressivePromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.ProgressiveFuture;

public class Promise<V, E extends Exception> extends DefaultProgressivePromise<V> implements Future<V, E> {
  private final Class<E> mExceptionType;

  public Promise( final Class<E> exceptionType ) {
    super( ImmediateEventExecutor.INSTANCE );
    mExceptionType = exceptionType;
  }

  /**
   * ImmediateEventExecutor treats every thread as inside its loop, so the inherited check would
   * reject every sync or await; only a real event loop owning the current thread is refused.
   */
  @Override
  protected void checkDeadLock()
  {
    EventExecutor e = executor();
    if (e != null && e != ImmediateEventExecutor.INSTANCE && e.inEventLoop()) {
      throw new BlockingOperationException();
    }
  }

  @Override
  public Promise<V,E> setSuccess( final V value ) {
    super.setSuccess(value);
    return this;
  }

  @Override
  public Promise<V,E> setFailure( final Throwable cause ) {
    super.setFailure(cause);
    return this;
  }

  @SuppressWarnings("unchecked")
  public V syncAndGet() throws E {
    // An interrupt while waiting is wrapped in RuntimeException. Netty's sync also rethrows a
    // stored failure cause, so callers see E or unchecked exceptions.
    try {
      while (!isDone()) {
        this.sync();
      }
    } catch (InterruptedException e) {
      throw new RuntimeException( e );
    }

    if( !isDone() ){
      throw new RuntimeException();
    } else if( !isSuccess() ){
      throw cause();
    }

    // After success this is the stored value, which is null for promises settled by
    // FutureAggregator or FutureCombiner.
    return getNow();
  }

  /**
   * Returns null when there is no failure and E when the cause is an instance of the exception
   * class. A RuntimeException cause is thrown as is, and any other cause is thrown wrapped. With
   * Exception.class, as FutureCombiner uses, its RuntimeException failure is returned rather than
   * thrown.
   */
  public E cause() {
    final Throwable cause = super.cause();
    if( cause == null ) {
      return null;
    }
    if( mExceptionType.isInstance( cause ) ) {
      return mExceptionType.cast( cause );
    }
    if( RuntimeException.class.isInstance( cause ) ) {
      throw RuntimeException.class.cast( cause );
    }
    throw new RuntimeException( cause );
  }

  @Override
  public Promise<V, E> addListener(final GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener) {
    super.addListener(listener);
    return this;
  }

  @Override
  public Promise<V, E> addListeners(final GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners) {
    super.addListeners(listeners);
    return this;
  }

  @Override
  public Promise<V, E> removeListener(final GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener) {
    super.removeListener(listener);
    return this;
  }

  @Override
  public Promise<V, E> removeListeners(final GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners) {
    super.removeListeners(listeners);
    return this;
  }

  /**
   * These progressive-listener overloads return Future rather than Promise, matching the
   * interface's declarations.
   */
  @Override
  public Future<V, E> addListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener) {
    super.addListener(listener);
    return this;
  }

  @Override
  public Future<V, E> addListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners) {
    super.addListeners(listeners);
    return this;
  }

  @Override
  public Future<V, E> removeListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener) {
    super.removeListener(listener);
    return this;
  }

  @Override
  public Future<V, E> removeListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners) {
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
