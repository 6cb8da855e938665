package com.jalretia.lib.operations;

/**
 * Stopper for work that has no operation to stop it: it never reports stopping.
 */
public class StubOperationStopper implements OperationStopper
{
  @Override
  public void stop()
  {
  }

  @Override
  public boolean isStopping()
  {
    return false;
  }

  @Override
  public void checkIfOperationIsStopping()
  {
  }
}
