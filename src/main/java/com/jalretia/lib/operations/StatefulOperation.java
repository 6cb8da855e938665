package com.jalretia.lib.operations;

import com.tordara.jalretia.lib.future.Future;

/**
 * An operation as the manager holds it: the operation itself plus its state, the times it was
 * queued and started, and a future completed with its exit status.
 */
public interface StatefulOperation extends Operation
{
  OperationState getOperationState();

  /**
   * Removes the operation if it is still queued, asks it to stop if it runs.
   */
  void stopOrRemove();

  long getQueuedTime();

  long getStartedTime();

  Future<OperationExitStatus, RuntimeException> getExitStatusFuture();
}
