/*
 * Keeps a cooperative stop flag for one operation: stop raises it, isStopping reads it, and
 * checkIfOperationIsStopping turns a raised flag into a StoppedByUserError that carries the
 * operation id.
 */
package com.jalretia.lib.operations;

import com.jalretia.lib.Error.StoppedByUserError;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stop flag of one operation. The error thrown once stopped carries the operation id.
 */
public class GenericOperationStopper implements OperationStopper
{
  private final OperationId mOperationId;
  /**
   * Atomic so that a stop raised on one thread is seen by the worker thread polling it; nothing
   * here ever sets it back to false.
   */
  private final AtomicBoolean mStopping;

  public GenericOperationStopper(OperationId operationId)
  {
    mOperationId = operationId;
    mStopping = new AtomicBoolean(false);
  }

  @Override
  public void stop()
  {
    mStopping.set(true);
  }

  @Override
  public boolean isStopping()
  {
    return mStopping.get();
  }

  @Override
  public void checkIfOperationIsStopping() throws StoppedByUserError
  {
    if (mStopping.get())
    {
      throw new StoppedByUserError(mOperationId);
    }
  }
}
