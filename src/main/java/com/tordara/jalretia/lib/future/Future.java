/*
 * Extends Netty's progressive future with a typed failure: cause returns E, and syncAndGet waits,
 * then returns the value or throws E. The listener, sync and await methods are redeclared to
 * return Future<V,E>, so calls can be chained without losing the exception type.
 */
package com.tordara.jalretia.lib.future;

import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ProgressiveFuture;

public interface Future<V, E extends Exception> extends ProgressiveFuture<V> {
  public V syncAndGet() throws E;

  public Future<V,E> addListener(final GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener);

  public Future<V,E> addListeners(final GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners);

  public Future<V,E> removeListener(final GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener);

  public Future<V,E> removeListeners(final GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners);

  @Override
  public Future<V,E> sync() throws InterruptedException;

  @Override
  public Future<V,E> syncUninterruptibly();

  @Override
  public Future<V,E> await() throws InterruptedException;

  @Override
  public Future<V,E> awaitUninterruptibly();

  public E cause();
}
