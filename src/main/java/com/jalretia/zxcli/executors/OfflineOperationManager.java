/*
 * Each queued operation is wrapped as a stateful operation already in STARTED state and stored
 * under its operation id. Callers reach the stored operations through getAllOperations or
 * getOperationById and run them themselves. ZxOfflineExecutor does this after each request.
 * Termination callbacks are ignored. Visiting, pausing, resuming and the wait-and-queue loop all
 * throw UnsupportedOperationException. Because the class is a Guice singleton, every injection
 * point shares one map.
 */
package com.jalretia.zxcli.executors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Visitor;
import com.jalretia.lib.operations.ModifiableStatefulOperation;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationActivityHandler;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.OperationManagerInternalAccessor;
import com.jalretia.lib.operations.OperationState;
import com.jalretia.lib.operations.StatefulOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

//Operation manager for the CLI: queued operations are only kept in memory, nothing is run here
@Singleton
public class OfflineOperationManager implements OperationActivityHandler {
  /**
   * A plain HashMap with no locking, so it holds only while calls come from one thread; nothing in
   * this class ever removes an entry.
   */
  Map<OperationId,StatefulOperation> mOperationMap;

  @Inject
  public OfflineOperationManager() {
    mOperationMap = new HashMap<OperationId,StatefulOperation>();
  }

  @Override
  public void operationTerminated(StatefulOperation op) {

  }

  @Override
  public StatefulOperation queueOperation(Operation op) throws UnableToQueueOperationError {
    StatefulOperation stateful = createStateful(op);
    // Queuing a second operation with an id already present replaces the earlier entry, and the
    // replaced operation drops out of getAllOperations.
    mOperationMap.put(op.getOperationInfo().getId(), stateful);
    return stateful;
  }

  private StatefulOperation createStateful(Operation op) {
    // The accessor's stopOrRemoveOperation does nothing, so stopping or removing the returned
    // operation leaves it in the map.
    return new ModifiableStatefulOperation(
      new OperationManagerInternalAccessor() {
        @Override
        public void stopOrRemoveOperation(ModifiableStatefulOperation statefulOp) {

        }
      },
      op,
      OperationState.STARTED,
      0
    );
  }

  @Override
  public Iterator<StatefulOperation> getAllOperations() {
    // Iterates the live map view, so queuing a new operation while this iterator is in use makes
    // HashMap's fail-fast iterator throw ConcurrentModificationException.
    return mOperationMap.values().iterator();
  }

  @Override
  public StatefulOperation getOperationById(OperationId operationId) throws OperationNotFoundError {
    StatefulOperation op = mOperationMap.get(operationId);
    // An unknown id gives null from the map and is turned into OperationNotFoundError instead of
    // being returned.
    if (op == null) {
      throw new OperationNotFoundError();
    }
    return op;
  }

  @Override
  public void visitOperations(Visitor<StatefulOperation> statefulOperationVisitor) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void pause() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void resume() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void waitAndQueueLoop(ModuleName moduleName, OperationGroupSet operationGroupSet, OperationManager.OperationSupplier operationSupplier, AtomicBoolean atomicBoolean) throws UnableToQueueOperationError {
    throw new UnsupportedOperationException();
  }
}
