/*
 * Adapts a legacy ZEOperation to the Operation interface so the manager can queue, run, stop and
 * report it. The constructor reads the legacy operation's fields once into a fixed OperationInfo.
 * It also wraps the legacy stop and feedback calls in small anonymous adapters. Legacy maps become
 * Containers of strings, and legacy Notification objects become fixed-text notification builders.
 * exec runs the legacy work and then always closes the legacy operation with an outcome code.
 */
package com.jalretia.lib.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilder;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Lets the OperationManager queue a legacy ZEOperation. The operation keeps its own UUID as its
 * id, so the id the handlers report is the one the manager knows; its notices, feedback and stop
 * flag are the legacy operation's own.
 */
public class LegacyOperationProxy implements Operation
{
  private final ZEOperation mOperation;
  private final OperationInfo mOperationInfo;
  private final OperationStopper mOperationStopper;
  private final FeedbackProvider mFeedbackProvider;

  public LegacyOperationProxy(final ZEOperation operation)
  {
    mOperation = operation;
    // supportFeedback is always true for legacy operations. The requester address falls back to an
    // empty string when there is no requester account.
    mOperationInfo = new OperationInfo(
      new OperationId(operation.getUUId()),
      operation.getName(),
      operation.getDescName(),
      ModuleName.fromString(operation.getModuleName()),
      operation.isVisibleByUser(),
      true,
      operation.additionalNotificationEmails(),
      operation.getOrigin(),
      operation.getRequesterAccount() == null ? "" : operation.getRequesterEmailAddress(),
      operation.getOperationGroups(),
      operation.mustNotify(),
      operation.dedicatedLog()
    );
    // Each method forwards to the legacy operation, so a stop asked through the manager and one
    // asked on the legacy object share the same state.
    mOperationStopper = new OperationStopper()
    {
      @Override
      public void stop()
      {
        mOperation.stopOperation();
      }

      @Override
      public boolean isStopping()
      {
        return mOperation.isOperationStopped();
      }

      @Override
      public void checkIfOperationIsStopping() throws StoppedByUserError
      {
        if (mOperation.isOperationStopped())
        {
          // The error is built from the legacy operation itself rather than from an OperationId.
          throw new StoppedByUserError(mOperation);
        }
      }
    };
    // waitFeedback passes true with the caller's limit to block for feedback; getFeedback passes
    // false with no limit to read what is there now.
    mFeedbackProvider = new FeedbackProvider()
    {
      @Override
      public Container waitFeedback(long wait_limit)
      {
        return toContainer(mOperation.getFeedback(true, wait_limit));
      }

      @Override
      public Container getFeedback()
      {
        return toContainer(mOperation.getFeedback(false, null));
      }
    };
  }

  /**
   * Every value becomes text through String.valueOf, so 42 becomes "42", a null value becomes
   * "null", and a nested map becomes its toString form.
   */
  private static Container toContainer(Map<String, Object> map)
  {
    Container container = new ContainerImpl();
    for (Map.Entry<String, Object> entry : map.entrySet())
    {
      container.putString(entry.getKey(), String.valueOf(entry.getValue()));
    }
    return container;
  }

  @Override
  @Nonnull
  public OperationInfo getOperationInfo()
  {
    return mOperationInfo;
  }

  @SuppressWarnings("unchecked")
  @Override
  @Nonnull
  public Container exportParameters()
  {
    return toContainer(mOperation.getParametersMap());
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  /**
   * The legacy notices carry their debug section only at DEBUG level or below.
   */
  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    final boolean debugInfo = severityLevel.compareTo(SeverityLevel.DEBUG) <= 0;
    return new NotificationBuilderFactory()
    {
      // The queued and start times are ignored; the legacy notices build their text from the
      // legacy operation's own data.
      @Override
      @Nonnull
      public NotificationBuilder ntOperationStarted(long queuedTime, long startTime)
      {
        return toBuilder(mOperation.ntOperationStarted(debugInfo));
      }

      @Override
      @Nonnull
      public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
      {
        // The completion time passed to the legacy notice is taken when the builder is made, not
        // when the operation ended.
        return toBuilder(mOperation.ntOperationCompleted(debugInfo, System.currentTimeMillis()));
      }

      @Override
      @Nonnull
      public NotificationBuilder ntOperationStopped(long queuedTime, long startTime)
      {
        // The factory receives no cause, so a fresh StoppedByUserError for this operation is
        // passed as the reason for the interruption.
        return toBuilder(mOperation.ntOperationInterrupted(debugInfo, new StoppedByUserError(mOperation)));
      }

      @Override
      @Nonnull
      public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable exception)
      {
        return toBuilder(mOperation.ntOperationException(debugInfo, exception));
      }
    };
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    // Sensitive data maps to DEBUG, which turns on the legacy debug section; otherwise INFORMATION
    // is used.
    return getNotificationBuilderFactory(includeSensitiveData ? SeverityLevel.DEBUG : SeverityLevel.INFORMATION);
  }

  /**
   * The builder ignores the severity it is later built with: the subject and body are always the
   * notification's fixed text, read when the builder is built.
   */
  private static NotificationBuilder toBuilder(final Notification notification)
  {
    GenericNotificationBuilder builder = new GenericNotificationBuilder();
    builder.appendSubject((text, severityLevel) -> text.append(notification.notificationSubject()));
    builder.append((text, severityLevel) -> text.append(notification.notificationText()));
    return builder;
  }

  /**
   * Runs the legacy operation and then closes it with the outcome, so its onClose and end hook
   * run.
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    // The outcome starts as exception so that any error other than a stop still closes the
    // operation with OUTCOME_EXCEPTION.
    int outcome = ZEOperation.OUTCOME_EXCEPTION;
    try
    {
      mOperation.exec();
      outcome = ZEOperation.OUTCOME_OK;
    }
    catch (OperationStoppedError e)
    {
      outcome = ZEOperation.OUTCOME_INTERRUPTED;
      // Rethrown so the caller can still see that the operation was stopped.
      throw e;
    }
    finally
    {
      // close runs on every path, success, stop or failure, with the outcome reached so far.
      mOperation.close(outcome);
    }
  }
}
