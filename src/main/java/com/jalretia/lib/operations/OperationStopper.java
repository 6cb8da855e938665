package com.jalretia.lib.operations;

import com.jalretia.lib.Error.StoppedByUserError;

/**
 * Stopping is cooperative: stop only raises a flag that the running operation reads through
 * isStopping or checkIfOperationIsStopping.
 */
public interface OperationStopper
{
  void stop();

  boolean isStopping();

  /**
   * Throws StoppedByUserError once stop has been called.
   */
  void checkIfOperationIsStopping() throws StoppedByUserError;
}
