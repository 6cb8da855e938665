/*
 * Wraps one queued Operation with the state the manager keeps for it: lifecycle state, queued and
 * started times, and a one-shot promise of its exit status. Every Operation method is delegated
 * unchanged to the wrapped operation. exec adds the exit status bookkeeping around the real exec.
 * The manager thread writes the state and start time while other threads read them. stopOrRemove
 * hands the decision back to the manager through the accessor.
 */
package com.jalretia.lib.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.SeverityLevel;

import javax.annotation.Nonnull;

/**
 * The manager's record of one operation. The manager moves its state; exec runs the operation and
 * completes the exit status future with how it ended.
 */
public class ModifiableStatefulOperation implements StatefulOperation
{
  private final OperationManagerInternalAccessor mAccessor;
  private final Operation mOperation;
  private final long mQueuedTime;
  /**
   * Completed at most once, so whichever of exec, the manager's removal or its failure handler
   * sets a status first decides the result.
   */
  private final Promise<OperationExitStatus, RuntimeException> mExitStatus;
  /**
   * Volatile because the manager writes it under its lock while callers of getOperationState read
   * it without that lock.
   */
  private volatile OperationState mOperationState;
  /**
   * Stays 0 until the manager starts the operation, so 0 means it never ran.
   */
  private volatile long mStartedTime;

  public ModifiableStatefulOperation(
    OperationManagerInternalAccessor accessor,
    Operation operation,
    OperationState operationState,
    long queuedTime
  )
  {
    mAccessor = accessor;
    mOperation = operation;
    mOperationState = operationState;
    mQueuedTime = queuedTime;
    mStartedTime = 0L;
    mExitStatus = new Promise<>(RuntimeException.class);
  }

  @Override
  public OperationState getOperationState()
  {
    return mOperationState;
  }

  public void setOperationState(OperationState operationState)
  {
    mOperationState = operationState;
  }

  @Override
  public long getQueuedTime()
  {
    return mQueuedTime;
  }

  @Override
  public long getStartedTime()
  {
    return mStartedTime;
  }

  public void setStartedTime(long startedTime)
  {
    mStartedTime = startedTime;
  }

  /**
   * Only the first status counts; later ones are ignored.
   */
  public void setExitStatus(OperationExitStatus exitStatus)
  {
    mExitStatus.trySuccess(exitStatus);
  }

  @Override
  public Future<OperationExitStatus, RuntimeException> getExitStatusFuture()
  {
    return mExitStatus;
  }

  @Override
  public void stopOrRemove()
  {
    // The manager chooses by current state: a queued operation is removed, a running one is asked
    // to stop.
    mAccessor.stopOrRemoveOperation(this);
  }

  /**
   * A stop error, or a normal return after a stop was asked, ends as Stopped; any other error as
   * Failed.
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    try
    {
      mOperation.exec();
    }
    catch (OperationStoppedError e)
    {
      setExitStatus(OperationExitStatus.Stopped);
      throw e;
    }
    catch (OperationBlockingError | RuntimeException | Error e)
    {
      setExitStatus(OperationExitStatus.Failed);
      throw e;
    }
    // Covers an operation that notices the stop flag and returns quietly. For example, a stop
    // asked mid-run followed by a normal return gives Stopped, not Successful.
    setExitStatus(mOperation.getOperationStopper().isStopping() ? OperationExitStatus.Stopped : OperationExitStatus.Successful);
  }

  @Override
  @Nonnull
  public OperationInfo getOperationInfo()
  {
    return mOperation.getOperationInfo();
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    return mOperation.exportParameters();
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider()
  {
    return mOperation.getFeedbackProvider();
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperation.getOperationStopper();
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return mOperation.getNotificationBuilderFactory(severityLevel);
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return mOperation.getNotificationForFeedbackBuilderFactory(includeSensitiveData);
  }
}
