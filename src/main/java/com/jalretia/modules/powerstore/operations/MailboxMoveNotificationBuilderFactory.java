/*
 * Extends the generic notification factory with two body parts, added to both the completed and
 * the failed notification. Each part reads the move's fields at the moment its appendText runs.
 * The exception receiver sets the severity of the completed notification and decides whether an
 * error list is added. When sensitive data is not included, completion also reports to the
 * analytics, with the destination's stores looked up by host name at that moment.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.modules.powerstore.analytics.MailboxMoveAnalytics;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * The notifications of a mailbox move. Besides the generic parts, a completed move reports what was
 * moved where (destination, stages, accounts or domains), the move counters and the errors met;
 * a failed move reports the counters reached. With sensitive data the errors carry their traces.
 * The completed move of the plain notification is also sent to the analytics.
 */
public class MailboxMoveNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  private final MailboxMoveOperation         mMailboxMoveOperation;
  private final MailboxMoveExceptionReceiver mExceptionReceiver;
  private final SeverityLevel                mSeverityLevel;
  private final boolean                      mIncludeSensitiveData;
  private final MailboxMoveAnalytics         mAnalytics;
  private final Provisioning                 mProvisioning;
  private final ServerConfig                 mServerConfig;
  private final List<MailboxMoveOperation.Stage> mStages;
  private final String                       mDestinationHost;
  private final Collection<String>           mInputAccounts;
  private final Collection<String>           mInputDomains;

  public MailboxMoveNotificationBuilderFactory(
    MailboxMoveOperation operation,
    String feedbackTemplate,
    MailboxMoveExceptionReceiver exceptionReceiver,
    SeverityLevel severityLevel,
    PackageVendor packageVendor,
    boolean includeSensitiveData,
    MailboxMoveAnalytics analytics,
    Provisioning provisioning,
    ServerConfig serverConfig,
    List<MailboxMoveOperation.Stage> stages,
    String destinationHost,
    Collection<String> inputAccounts,
    Collection<String> inputDomains
  )
  {
    // The template also goes to the superclass; mFeedbackTemplate, read by
    // StatisticsNotificationPart, is inherited from there.
    super(operation, feedbackTemplate);
    mMailboxMoveOperation = operation;
    mExceptionReceiver = exceptionReceiver;
    mSeverityLevel = severityLevel;
    mIncludeSensitiveData = includeSensitiveData;
    mAnalytics = analytics;
    mProvisioning = provisioning;
    mServerConfig = serverConfig;
    mStages = stages;
    mDestinationHost = destinationHost;
    mInputAccounts = inputAccounts;
    mInputDomains = inputDomains;
  }

  @Override
  @Nonnull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    // Any recorded exception lowers the notification to WARNING even though the move completed;
    // otherwise the configured level is used.
    notificationBuilder.setSeverityLevel(mExceptionReceiver.hasExceptions() ? SeverityLevel.WARNING : mSeverityLevel);
    notificationBuilder
      .append(new MoveInfoNotificationPart())
      .append(new StatisticsNotificationPart());
    if (mExceptionReceiver.hasExceptions())
    {
      // Both parts get the same exception list and heading; the choice depends only on
      // mIncludeSensitiveData.
      notificationBuilder.append(mIncludeSensitiveData
        ? new GenericDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList(), "Errors:\n")
        : new GenericExceptionNotificationPart(mExceptionReceiver.getExceptionList(), "Errors:\n"));
    }
    if (!mIncludeSensitiveData)
    {
      // Passes the current time and the given startTime, with null as the fourth argument. The
      // destination stores are looked up here, so an unknown host sends an empty collection.
      mAnalytics.track(
        mMailboxMoveOperation.getStatisticsContainer(),
        mMailboxMoveOperation.getOperationInfo(),
        getDestinationStores(),
        null,
        System.currentTimeMillis(),
        startTime
      );
    }
    return notificationBuilder;
  }

  @Override
  @Nonnull
  public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable exception)
  {
    NotificationBuilder notificationBuilder = super.ntOperationException(queuedTime, startTime, exception);
    // Always ERROR, whatever the receiver holds; this method appends no error list, only the move
    // info and the counters.
    notificationBuilder.setSeverityLevel(SeverityLevel.ERROR);
    notificationBuilder
      .append(new MoveInfoNotificationPart())
      .append(new StatisticsNotificationPart());
    return notificationBuilder;
  }

  private Collection<StoreDescriptor> getDestinationStores()
  {
    Server destination = mProvisioning.getServerByName(mDestinationHost);
    // A null server, from a host name that is not found, yields an empty list instead of calling
    // getStores with null.
    return destination == null ? Collections.emptyList() : mServerConfig.getStores(destination);
  }

  private class MoveInfoNotificationPart implements BodyNotificationPart
  {
    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel)
    {
      // The stages line joins their toString values with ", ". Empty account or domain collections
      // leave out their lines entirely, and a blank line ends the part.
      text.append("Destination host: ").append(mDestinationHost).append("\n");
      text.append("Stages: ")
        .append(mStages.stream().map(Objects::toString).collect(Collectors.joining(", ")))
        .append("\n");
      if (!mInputAccounts.isEmpty())
      {
        text.append("Accounts: ").append(String.join(", ", mInputAccounts)).append("\n");
      }
      if (!mInputDomains.isEmpty())
      {
        text.append("Domains: ").append(String.join(", ", mInputDomains)).append("\n");
      }
      text.append("\n");
    }
  }

  private class StatisticsNotificationPart implements BodyNotificationPart
  {
    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel)
    {
      // The formatted template follows the heading with no separator. It is filled from
      // ZEUtils.cloneMap of the counters container, with null as the third argument; the
      // severityLevel parameter is not used.
      text.append("- stats -")
        .append(TextUtils.formatText(mFeedbackTemplate, ZEUtils.cloneMap(mMailboxMoveOperation.getStatisticsContainer()), null))
        .append("\n");
    }
  }
}
