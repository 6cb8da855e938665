package com.jalretia.lib.operations;

/**
 * The manager's side of stopOrRemove: a stateful operation hands itself back to the manager that
 * holds it.
 */
public interface OperationManagerInternalAccessor
{
  void stopOrRemoveOperation(ModifiableStatefulOperation statefulOp);
}
