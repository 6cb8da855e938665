/*
 * Runs queued operations on worker threads while keeping them all in one insertion-ordered map
 * keyed by id. A single lock on that map guards the map and the paused flag and also serves as the
 * monitor for waiters. queueOperation adds a QUEUED entry and calls startRunnableOperations, which
 * starts each queued entry not blocked by a running one of the same module and group set. Each
 * worker run logs, notifies and executes the operation, then calls operationTerminated. That call
 * drops the entry and starts whatever it unblocked. stopOrRemoveOperation and waitAndQueueLoop act
 * on the same map under the same lock.
 */
package com.jalretia.lib.operations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.Visitor;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.policies.OperationPolicyManager;
import com.jalretia.modules.core.oplog.OperationLogWriter;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * The server's operation manager. Operations start in the order they were queued, each on its own
 * thread; one waits while another operation of the same module with the same groups runs. Every
 * operation stays visible, with its state, until it ends. Start and completion notices go out for
 * operations that ask for them, stop and failure notices always.
 */
@Singleton
public class OperationManagerImpl implements OperationActivityHandler, OperationManagerInternalAccessor
{
  /**
   * One second: how long waitAndQueueLoop waits on the lock and how long it lets the supplier
   * block, so the running flag is rechecked at least about once a step.
   */
  private static final long sWaitStepMs = 1000L;

  private final OperationPolicyManager mOperationPolicyManager;
  private final ZENotifier mNotifier;
  private final ExecutorService mExecutor;
  /**
   * Insertion order is queue order, which startRunnableOperations relies on. The map is also the
   * lock and wait/notify monitor for all shared state.
   */
  private final Map<OperationId, ModifiableStatefulOperation> mOperations;
  /**
   * Read and written only while holding the mOperations lock.
   */
  private boolean mPaused;

  @Inject
  public OperationManagerImpl(OperationPolicyManager operationPolicyManager, ZENotifier notifier)
  {
    mOperationPolicyManager = operationPolicyManager;
    mNotifier = notifier;
    // Reuses idle threads and makes new ones as needed, so each started operation gets a thread.
    // Daemon threads do not keep the JVM alive.
    mExecutor = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "Operation worker");
      thread.setDaemon(true);
      return thread;
    });
    mOperations = new LinkedHashMap<>();
    mPaused = false;
  }

  @Override
  public StatefulOperation queueOperation(Operation op) throws UnableToQueueOperationError
  {
    // The policy check runs before the lock is taken, so a slow check does not hold up the other
    // manager calls.
    mOperationPolicyManager.check(op);
    synchronized (mOperations)
    {
      // A second queue with the same id is refused, for example a legacy operation queued twice
      // under its own UUID.
      if (mOperations.containsKey(op.getOperationInfo().getId()))
      {
        throw new UnableToQueueOperationError(op, "Operation already queued");
      }
      ModifiableStatefulOperation stateful = new ModifiableStatefulOperation(this, op, OperationState.QUEUED, System.currentTimeMillis());
      mOperations.put(op.getOperationInfo().getId(), stateful);
      ZELog.core.info("Operation queued " + op.getOperationInfo());
      // May start the new operation at once if nothing of its module and group set is running.
      startRunnableOperations();
      // Wakes any waitAndQueueLoop blocked on the map so it rechecks its condition.
      mOperations.notifyAll();
      return stateful;
    }
  }

  @Override
  public Iterator<StatefulOperation> getAllOperations()
  {
    return snapshot().iterator();
  }

  @Override
  public StatefulOperation getOperationById(OperationId operationId) throws OperationNotFoundError
  {
    synchronized (mOperations)
    {
      StatefulOperation op = mOperations.get(operationId);
      if (op == null)
      {
        throw new OperationNotFoundError();
      }
      return op;
    }
  }

  /**
   * Visits a copy of the list, so the visitor may stop or remove what it is given.
   */
  @Override
  public void visitOperations(Visitor<StatefulOperation> statefulOperationVisitor)
  {
    for (StatefulOperation op : snapshot())
    {
      statefulOperationVisitor.visit(op);
    }
  }

  @Override
  public void pause()
  {
    synchronized (mOperations)
    {
      // Only stops new starts; running operations are not touched.
      mPaused = true;
    }
  }

  @Override
  public void resume()
  {
    synchronized (mOperations)
    {
      mPaused = false;
      // Starts whatever became runnable while the manager was paused.
      startRunnableOperations();
    }
  }

  @Override
  public void waitAndQueueLoop(ModuleName moduleName, OperationGroupSet operationGroupSet, OperationSupplier operationSupplier, AtomicBoolean running) throws UnableToQueueOperationError
  {
    while (running.get())
    {
      synchronized (mOperations)
      {
        // Any entry of the same module and equal groups counts, queued or running, since every
        // entry in the map is still pending.
        if (hasPendingOperation(moduleName, operationGroupSet))
        {
          try
          {
            mOperations.wait(sWaitStepMs);
          }
          catch (InterruptedException e)
          {
            // Restores the interrupt flag and leaves the loop, so the caller's thread can see it
            // was interrupted.
            Thread.currentThread().interrupt();
            return;
          }
          continue;
        }
      }
      // The supplier is called outside the lock so its wait of up to a second does not block the
      // manager.
      Optional<Operation> next = operationSupplier.get(sWaitStepMs);
      if (next.hasValue())
      {
        // A refusal here propagates and ends the loop.
        queueOperation(next.get());
      }
    }
  }

  /**
   * A queued operation is removed at once and ends as Removed; a running one is asked to stop.
   */
  @Override
  public void stopOrRemoveOperation(ModifiableStatefulOperation statefulOp)
  {
    synchronized (mOperations)
    {
      switch (statefulOp.getOperationState())
      {
        case QUEUED:
          mOperations.remove(statefulOp.getOperationInfo().getId());
          statefulOp.setOperationState(OperationState.DISMISSED);
          statefulOp.setExitStatus(OperationExitStatus.Removed);
          logEvent(statefulOp.getOperationInfo(), "end", OperationExitStatus.Removed, "Operation removed from queue ");
          mOperations.notifyAll();
          break;
        case STARTED:
          statefulOp.setOperationState(OperationState.STOPPING);
          statefulOp.getOperationStopper().stop();
          break;
        // STOPPING and DISMISSED need nothing more, so a repeated stop or remove does nothing.
        default:
          break;
      }
    }
  }

  @Override
  public void operationTerminated(StatefulOperation op)
  {
    synchronized (mOperations)
    {
      // The entry may already be gone, so the state is only set when one was found.
      ModifiableStatefulOperation stateful = mOperations.remove(op.getOperationInfo().getId());
      if (stateful != null)
      {
        stateful.setOperationState(OperationState.DISMISSED);
      }
      // The ended operation no longer blocks others, so waiting ones of its module and groups may
      // start now.
      startRunnableOperations();
      mOperations.notifyAll();
    }
  }

  private List<StatefulOperation> snapshot()
  {
    synchronized (mOperations)
    {
      // Copied under the lock, so callers can iterate while the map changes.
      return Collections.unmodifiableList(new ArrayList<StatefulOperation>(mOperations.values()));
    }
  }

  private boolean hasPendingOperation(ModuleName moduleName, OperationGroupSet operationGroupSet)
  {
    for (ModifiableStatefulOperation op : mOperations.values())
    {
      if (op.getOperationInfo().getModuleName().equals(moduleName)
        && op.getOperationInfo().getOperationGroups().equals(operationGroupSet))
      {
        return true;
      }
    }
    return false;
  }

  private boolean isBlocked(ModifiableStatefulOperation candidate)
  {
    for (ModifiableStatefulOperation op : mOperations.values())
    {
      OperationState state = op.getOperationState();
      // Only STARTED or STOPPING entries block. For example, with A and B queued for the same
      // module and groups, starting A in the loop marks it STARTED, so B is then blocked until A
      // ends.
      if (op != candidate
        && (state == OperationState.STARTED || state == OperationState.STOPPING)
        && op.getOperationInfo().getModuleName().equals(candidate.getOperationInfo().getModuleName())
        && op.getOperationInfo().getOperationGroups().equals(candidate.getOperationInfo().getOperationGroups()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Called with the lock held. Walks the queue in order, so an operation started here blocks the
   * later ones it conflicts with.
   */
  private void startRunnableOperations()
  {
    // While paused nothing starts; resume calls this again.
    if (mPaused)
    {
      return;
    }
    for (final ModifiableStatefulOperation op : mOperations.values())
    {
      if (op.getOperationState() == OperationState.QUEUED && !isBlocked(op))
      {
        // The state is set before the task is handed off, so a later pass never starts the same
        // operation twice.
        op.setOperationState(OperationState.STARTED);
        op.setStartedTime(System.currentTimeMillis());
        mExecutor.execute(() -> run(op));
      }
    }
  }

  private void run(ModifiableStatefulOperation op)
  {
    OperationInfo info = op.getOperationInfo();
    logEvent(info, "start", null, "Operation started ");
    try
    {
      if (info.mustNotify())
      {
        notify(op, SeverityLevel.INFORMATION, () -> op.getNotificationBuilderFactory(SeverityLevel.INFORMATION).ntOperationStarted(op.getQueuedTime(), op.getStartedTime()));
      }
      op.exec();
      // A normal return with the stop flag raised is reported as a stop, with a warning notice.
      if (op.getOperationStopper().isStopping())
      {
        ZELog.core.info("Operation stopped " + info);
        notify(op, SeverityLevel.WARNING, () -> op.getNotificationBuilderFactory(SeverityLevel.WARNING).ntOperationStopped(op.getQueuedTime(), op.getStartedTime()));
      }
      else
      {
        ZELog.core.info("Operation completed " + info);
        if (info.mustNotify())
        {
          notify(op, SeverityLevel.INFORMATION, () -> op.getNotificationBuilderFactory(SeverityLevel.INFORMATION).ntOperationCompleted(op.getQueuedTime(), op.getStartedTime()));
        }
      }
    }
    catch (OperationStoppedError e)
    {
      ZELog.core.info("Operation stopped " + info);
      notify(op, SeverityLevel.WARNING, () -> op.getNotificationBuilderFactory(SeverityLevel.WARNING).ntOperationStopped(op.getQueuedTime(), op.getStartedTime()));
    }
    catch (Throwable t)
    {
      // Also reached for throwables raised outside exec, such as in the start notice path; the
      // first exit status set still wins.
      op.setExitStatus(OperationExitStatus.Failed);
      ZELog.core.err("Operation failed " + info + "\n" + ZEUtils.exceptionToString(t));
      notify(op, SeverityLevel.ERROR, () -> op.getNotificationBuilderFactory(SeverityLevel.ERROR).ntOperationException(op.getQueuedTime(), op.getStartedTime(), t));
    }
    finally
    {
      // By now the exit status has been set by exec or the catch above, so getNow reads it for the
      // end event.
      logEvent(info, "end", op.getExitStatusFuture().getNow(), "Operation ended ");
      // Runs even after a failure, so the slot is always freed and blocked operations can start.
      operationTerminated(op);
    }
  }

  /**
   * Logged in the operation's own context, so that the operation log (and the operation's own
   * log file, when it has one) gets it.
   */
  private static void logEvent(OperationInfo info, String event, OperationExitStatus exitStatus, String message)
  {
    // The context is frozen before the log call and ended in the finally, so this line carries the
    // operation fields and the end is never skipped.
    CurrentZeLogContext.begin()
      .setOperationId(info.getId().toString())
      .setOperationName(info.getName())
      .setOperationModuleName(info.getModuleName().getModuleName())
      .setDedicatedLog(info.hasDedicatedLog())
      .set(OperationLogWriter.sEVENT, event)
      .set(OperationLogWriter.sEXIT_CODE, exitStatus == null ? "" : exitStatus.toString())
      .freeze();
    try
    {
      ZELog.core.info(message + (exitStatus == null ? "" : exitStatus + " ") + info);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * A failure to build or send a notice is logged and does not change how the operation ended.
   */
  private void notify(StatefulOperation op, SeverityLevel level, Supplier<NotificationBuilder> notice)
  {
    try
    {
      // The builder is made inside the try so a failure while building is also caught and logged.
      NotificationBuilder builder = notice.get();
      OperationInfo info = op.getOperationInfo();
      mNotifier.notify(new ZESimpleNotification(
        NotificationGroup.fromModule(info.getModuleName()),
        builder.buildSubject(level),
        builder.buildBody(level),
        level,
        info.getId().toString(),
        info.getAdditionalNotificationAddresses()
      ));
    }
    catch (Throwable t)
    {
      ZELog.core.warn("Unable to send operation notification: " + ZEUtils.exceptionToString(t));
    }
  }
}
