/*
 * Builds a coherency-check notification meant for feedback. It passes DEBUG as the severity to the
 * parent, and the verdict and counter text stay the same as the parent's. Because the exception
 * summary is overridden, the severity no longer chooses its form. Instead includeSensitiveData
 * chooses between the full debug listing and a stripped debug listing. Both read the same shared
 * exception receiver as the parent's stats part.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericStrippedDebugExceptionNotificationPart;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;

public class CoherencyCheckNotificationForFeedbackBuilderFactory extends
  CoherencyCheckNotificationBuilderFactory
{

  private final boolean mIncludeSensitiveData;

  public CoherencyCheckNotificationForFeedbackBuilderFactory(
    CoherencyCheck coherencyCheck,
    String progressTemplate,
    CoherencyCheckExceptionReceiver exceptionReceiver,
    LegacyBackupStoreProvider backupStoreProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    boolean fixBackup,
    boolean includeSensitiveData)
  {
    super(coherencyCheck, progressTemplate, exceptionReceiver, backupStoreProvider, configProvider,
      provisioning, fixBackup, SeverityLevel.DEBUG);
    mIncludeSensitiveData = includeSensitiveData;
  }

  @Override
  protected BodyNotificationPart getExceptionNotificationPart()
  {
    BodyNotificationPart exceptionSummary;
    // True keeps the full debug detail; false uses the stripped variant, which is still a
    // debug-level listing.
    if (mIncludeSensitiveData)
    {
      exceptionSummary = new GenericDebugExceptionNotificationPart(mExceptionReceiver
        .getExceptionList());
    }
    else
    {
      exceptionSummary = new GenericStrippedDebugExceptionNotificationPart(mExceptionReceiver
        .getExceptionList());
    }
    return exceptionSummary;
  }
}
