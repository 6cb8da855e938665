package com.jalretia.lib.operations;

import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.Visitor;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues operations, runs them and keeps them, with their state, until they end.
 */
public interface OperationManager
{
  /**
   * Source of operations for waitAndQueueLoop: waits up to timeoutMs for the next one.
   */
  interface OperationSupplier
  {
    Optional<Operation> get(long timeoutMs);
  }

  StatefulOperation queueOperation(Operation op) throws UnableToQueueOperationError;

  Iterator<StatefulOperation> getAllOperations();

  StatefulOperation getOperationById(OperationId operationId) throws OperationNotFoundError;

  void visitOperations(Visitor<StatefulOperation> statefulOperationVisitor);

  /**
   * No queued operation starts until resume; running ones go on.
   */
  void pause();

  void resume();

  /**
   * While running is set, waits until no operation of the module with the same groups is queued or
   * running, then queues the next one the supplier gives.
   */
  void waitAndQueueLoop(ModuleName moduleName, OperationGroupSet operationGroupSet, OperationSupplier operationSupplier, AtomicBoolean running) throws UnableToQueueOperationError;
}
