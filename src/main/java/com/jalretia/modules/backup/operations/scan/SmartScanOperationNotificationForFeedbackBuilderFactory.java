/*
 * Builds a SmartScan completion notification for feedback use, with the same parts as the parent.
 * Every error list is rendered in debug form: with full details when sensitive data is included,
 * through the stripped debug part otherwise. Nothing is reported to analytics.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericStrippedDebugExceptionNotificationPart;
import com.jalretia.modules.backup.analytics.SmartScanAnalytics;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * Completion notification variant for feedback: the errors are listed with their details, stripped
 * of sensitive data unless asked.
 */
public class SmartScanOperationNotificationForFeedbackBuilderFactory extends SmartScanOperationNotificationBuilderFactory
{
  private final boolean mIncludeSensitiveData;

  public SmartScanOperationNotificationForFeedbackBuilderFactory(
    SmartScanOperation operation,
    String progressTemplate,
    ScanOperationExceptionReceiver exceptionReceiver,
    ScanStatistics scanStatistics,
    String backupPath,
    boolean includeSensitiveData,
    boolean createFakeBlob,
    SmartScanAnalytics analytics,
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    // DEBUG is passed to the parent, but here the error part is chosen by mIncludeSensitiveData,
    // not by that level.
    super(operation, progressTemplate, exceptionReceiver, scanStatistics, backupPath, SeverityLevel.DEBUG,
      createFakeBlob, analytics, configProvider, provisioning);
    mIncludeSensitiveData = includeSensitiveData;
  }

  /**
   * The scan was already tracked when its own completion notification was built.
   */
  @Override
  protected void trackCompletion(long startTime)
  {
  }

  @Override
  protected BodyNotificationPart getExceptionNotificationPart(List<Throwable> exceptions)
  {
    // Both branches copy the list, so errors added to the receiver afterwards do not change the
    // part.
    if (mIncludeSensitiveData)
    {
      return new GenericDebugExceptionNotificationPart(new ArrayList<>(exceptions));
    }
    return new GenericStrippedDebugExceptionNotificationPart(new ArrayList<>(exceptions));
  }
}
