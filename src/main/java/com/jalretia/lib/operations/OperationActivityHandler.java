package com.jalretia.lib.operations;

/**
 * An operation manager that is told when one of its operations has ended.
 */
public interface OperationActivityHandler extends OperationManager
{
  void operationTerminated(StatefulOperation op);
}
