package com.jalretia.modules.backup.operations.visitors;

import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.visitors.AbstractVisitor;

/**
 * Fails the visit with StoppedByUserError once the operation is asked to stop.
 */
public class CheckOperationStoppedVisitor<T> extends AbstractVisitor<T>
{
  private final OperationStopper mOperationStopper;

  public CheckOperationStoppedVisitor(OperationStopper operationStopper)
  {
    mOperationStopper = operationStopper;
  }

  @Override
  protected void _visit(T element) throws Exception
  {
    mOperationStopper.checkIfOperationIsStopping();
  }
}
