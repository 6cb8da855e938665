package com.jalretia.lib.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.tordara.jalretia.lib.log.SeverityLevel;

import javax.annotation.Nonnull;

/**
 * A unit of work that the OperationManager queues and runs: exec does the work, the stopper asks it
 * to stop, the feedback provider reports its progress and the factories build its notices.
 */
public interface Operation
{
  @Nonnull
  OperationInfo getOperationInfo();

  @Nonnull
  Container exportParameters();

  @Nonnull
  FeedbackProvider getFeedbackProvider();

  @Nonnull
  OperationStopper getOperationStopper();

  @Nonnull
  NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel);

  @Nonnull
  NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData);

  void exec() throws OperationBlockingError;
}
