/*
 * Builds the completion notification of an export operation. The inherited completion builder
 * gets, in order, the operation info, a block of export statistics and a summary of the exceptions
 * collected by the export's exception receiver. The statistics block is rendered by an inner part
 * that reads the ScanStatistics counters shown at completion time and the operation's extra
 * notification addresses.
 */
package com.jalretia.modules.backup.operations;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericOperationInfoNotificationPart;
import com.jalretia.modules.backup.v2.ScanStatistics;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ExportNotificationBuilderFactory extends GenericNotificationBuilderFactory {

  private final ExportOperationExceptionReceiver mExceptionReceiver;
  private final ScanStatistics                   mScanStatistics;

  public ExportNotificationBuilderFactory(
      ExportOperation operation,
      String notificationCommonIntroText,
      ScanStatistics scanStatistics,
      ExportOperationExceptionReceiver exceptionReceiver
  ) {
    super(operation, notificationCommonIntroText);
    mScanStatistics = scanStatistics;
    mExceptionReceiver = exceptionReceiver;
  }

  /**
   * The order of the appends sets the order of the sections in the notification text.
   */
  @Override
  @Nonnull
  public NotificationBuilder ntOperationCompleted(long operationStartTime, long queueWaitingStartTime) {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(operationStartTime, queueWaitingStartTime);
    notificationBuilder
        .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()));
    notificationBuilder
        .append(new ExportStatsNotificationPart(mScanStatistics));
    // The exception list is read when the notification is built, so it covers exceptions recorded
    // up to completion.
    BodyNotificationPart exceptionSummary = new GenericExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    notificationBuilder
        .append(exceptionSummary);
    return notificationBuilder;
  }

  /**
   * Inner class, so it can reach the factory's operation for the additional notification
   * addresses.
   */
  class ExportStatsNotificationPart implements BodyNotificationPart {

    private final ScanStatistics mStatistics;

    ExportStatsNotificationPart(ScanStatistics statistics) {
      mStatistics = statistics;
    }

    @Override
    public void appendText(StringBuilder sb, SeverityLevel severityLevel) {
      // The labels are left-padded so the values line up in one column of plain text; the severity
      // level is not used.
      sb.append("- stats -\n");
      sb.append("                       accounts: ").append(mStatistics.getCountNewAccounts()).append("\n");
      sb.append("       skipped accounts(by COS): ").append(mStatistics.getCountSkippedAccountsByCOS()).append("\n");
      sb.append("                       metadata: ").append(mStatistics.getCountNewItems()).append("\n");
      sb.append("                          files: ").append(mStatistics.getCountDigests()).append("\n");
      sb.append("                  checked items: ").append(mStatistics.getCountCheckedItems()).append("\n");
      sb.append("                    backup path: ").append(mStatistics.getBackupPath()).append("\n");
      sb.append("                  skipped items: ").append(mStatistics.getCountSkippedItems()).append("\n");
      sb.append("             I/O read exception: ").append(mStatistics.getCountIOErrors()).append("\n");
      sb.append("              num skipped files: ").append(mStatistics.getCountSkippedFiles()).append("\n");
      sb.append("                      items/sec: ").append(mStatistics.getCountItemsPerSecond()).append("\n");
      // Addresses are joined with ", "; an empty collection leaves the value blank.
      sb.append("  additional notification mails: ").append(StringUtils.join(mOperation.getOperationInfo()
          .getAdditionalNotificationAddresses(), ", ")).append("\n");
    }
  }

}
