/*
 * Serializes asynchronous actions: queue stores each supplier with a fresh future for the caller
 * and returns that future at once. One flag guarded by a reentrant lock marks whether a chain is
 * active; checkAndRun starts one only when none is. consumeNext pops an action, runs it, and when
 * it completes passes its result or failure to the caller's future before calling itself for the
 * next entry.
 */
package com.jalretia.modules.chat.v3.server.video;

import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.openzal.zal.Pair;

// Runs the queued actions one at a time, in the order they were queued
public class VideoServerAsyncQueue {

  private final ReentrantLock mLock = new ReentrantLock();
  private final LinkedList<Pair<Supplier<CompletionStage>, CompletionStage>> mList = new LinkedList<>();
  /**
   * Set only in checkAndRun and cleared only when consumeNext finds the list empty, both under
   * mLock, so an action queued during a chain is picked up by that chain.
   */
  private boolean mIsRunning = false;

  public <T> CompletionStage<T> queue(Supplier<CompletionStage<T>> action) {
    CompletionStage<T> completableFuture = new CompletableFuture<>();
    mLock.lock();
    try {
      mList.addLast(new Pair(action, completableFuture));
    } finally {
      mLock.unlock();
    }
    checkAndRun();
    return completableFuture;
  }

  private void checkAndRun() {
    mLock.lock();
    try {

      if (mIsRunning) {
        return;
      }
      mIsRunning = true;
      consumeNext();
    } finally {
      mLock.unlock();
    }
  }

  private void consumeNext() {
    Pair<Supplier<CompletionStage>, CompletionStage> box;
    mLock.lock();
    try {
      if (mList.isEmpty()) {
        mIsRunning = false;
        return;
      }
      box = mList.pop();
    } finally {
      mLock.unlock();
    }

    CompletionStage<Object> actionFuture;
    try {
      actionFuture = box.getFirst().get();
      // A null stage becomes a failure, so the caller's future fails and the queue keeps moving
      // instead of stalling.
      if (actionFuture == null) {
        throw new NullPointerException("action returned no stage");
      }
    } catch (Throwable t) {
      CompletableFuture<Object> failed = new CompletableFuture<>();
      failed.completeExceptionally(t);
      actionFuture = failed;
    }

    actionFuture.handle((value, ex) -> {
      if (ex != null) {
        box.getSecond().toCompletableFuture().completeExceptionally(ex);
      } else {
        box.getSecond().toCompletableFuture().complete(value);
      }
      consumeNext();
      return null;
    });
  }

}
