/*
 * Composes the text sent when a SmartScan completes and records the run in analytics.
 * ntOperationCompleted takes the generic completion notification and appends the statistics block,
 * then the errors the scan's exception receiver gathered. Only when the receiver also holds
 * mail-store errors does it add a count line followed by those errors; then it tracks the
 * completion. The statistics, backup path and create-fake-blob flag are read when the text is
 * rendered, and the severity level picks how much detail each error list shows.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.modules.backup.analytics.SmartScanAnalytics;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;

/**
 * Builds the completion notification of a SmartScan: what it wrote, then the errors it met, then
 * the contents the mail store lacks.
 */
public class SmartScanOperationNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  protected final SmartScanOperation             mOperation;
  protected final ScanOperationExceptionReceiver mExceptionReceiver;
  private final   ScanStatistics                 mScanStatistics;
  private final   String                         mBackupPath;
  /**
   * Null, or any level that compares above DEBUG, gives the plain error part. DEBUG or any level
   * comparing at or below it gives the debug part.
   */
  private final   SeverityLevel                  mSeverityLevel;
  private final   boolean                        mCreateFakeBlob;
  private final   SmartScanAnalytics             mAnalytics;

  public SmartScanOperationNotificationBuilderFactory(
    SmartScanOperation operation,
    String progressTemplate,
    ScanOperationExceptionReceiver exceptionReceiver,
    ScanStatistics scanStatistics,
    String backupPath,
    SeverityLevel severityLevel,
    boolean createFakeBlob,
    SmartScanAnalytics analytics,
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    super(operation, progressTemplate);
    mOperation = operation;
    mExceptionReceiver = exceptionReceiver;
    mScanStatistics = scanStatistics;
    mBackupPath = backupPath;
    mSeverityLevel = severityLevel;
    mCreateFakeBlob = createFakeBlob;
    mAnalytics = analytics;
  }

  @Override
  @Nonnull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    notificationBuilder.append(new SmartScanStatsNotificationPart());
    notificationBuilder.append(getExceptionNotificationPart(mExceptionReceiver.getExceptionList()));
    // The mail-store errors come from their own list in the receiver, so they get a separate count
    // line and error part after the general errors.
    List<Throwable> powerstoreExceptions = mExceptionReceiver.getPowerstoreExceptions();
    if (!powerstoreExceptions.isEmpty())
    {
      notificationBuilder.append(new BodyNotificationPart()
      {
        @Override
        public void appendText(StringBuilder sb, SeverityLevel severityLevel)
        {
          sb.append("\n").append(powerstoreExceptions.size())
            .append(" items have no content in the mail store")
            .append(mCreateFakeBlob ? "." : "; run the SmartScan with create_fake_blob true to go past them.")
            .append("\n");
        }
      });
      notificationBuilder.append(getExceptionNotificationPart(powerstoreExceptions));
    }
    // Tracking runs on every call, after all parts are appended; a subclass can override
    // trackCompletion to skip it.
    trackCompletion(startTime);
    return notificationBuilder;
  }

  /**
   * Reports the scan statistics map passed through cloneMap, the operation's origin and requester
   * address, the current time as end time and the given start time.
   */
  protected void trackCompletion(long startTime)
  {
    mAnalytics.track(
      ZEUtils.cloneMap(mScanStatistics.getStatistics()),
      mOperation.getOperationInfo().getOrigin(),
      mOperation.getOperationInfo().getRequesterAddress(),
      System.currentTimeMillis(),
      startTime
    );
  }

  /**
   * The counts are read when the text is rendered, not when the part is appended, so they show the
   * statistics as they stand at that moment. Triples print as new/updated/deleted, e.g. 4/2/1.
   */
  class SmartScanStatsNotificationPart implements BodyNotificationPart
  {
    @Override
    public void appendText(StringBuilder sb, SeverityLevel severityLevel)
    {
      sb.append("\n -- SmartScan stats --\n");
      sb.append("Backup path: ").append(mBackupPath).append("\n");
      sb.append("Accounts checked: ").append(mScanStatistics.getCountCheckedAccounts()).append("\n");
      sb.append("Accounts new/updated/deleted: ")
        .append(mScanStatistics.getCountNewAccounts()).append("/")
        .append(mScanStatistics.getCountUpdatedAccounts()).append("/")
        .append(mScanStatistics.getCountDeletedAccounts()).append("\n");
      sb.append("Accounts skipped by COS: ").append(mScanStatistics.getCountSkippedAccountsByCOS()).append("\n");
      sb.append("Items checked: ").append(mScanStatistics.getCountCheckedItems()).append("\n");
      sb.append("Items new/updated/deleted: ")
        .append(mScanStatistics.getCountNewItems()).append("/")
        .append(mScanStatistics.getCountUpdatedItems()).append("/")
        .append(mScanStatistics.getCountDeletedItems()).append("\n");
      sb.append("Items skipped: ").append(mScanStatistics.getCountSkippedItems()).append("\n");
      sb.append("Content files written: ").append(mScanStatistics.getCountDigests()).append("\n");
      sb.append("I/O errors: ").append(mScanStatistics.getCountIOErrors()).append("\n");
    }
  }

  /**
   * The list is copied into a new ArrayList, so errors the receiver gathers after this call do not
   * appear in the part.
   */
  protected BodyNotificationPart getExceptionNotificationPart(List<Throwable> exceptions)
  {
    if (mSeverityLevel != null && mSeverityLevel.compareTo(SeverityLevel.DEBUG) <= 0)
    {
      return new GenericDebugExceptionNotificationPart(new ArrayList<>(exceptions));
    }
    return new GenericExceptionNotificationPart(new ArrayList<>(exceptions));
  }
}
