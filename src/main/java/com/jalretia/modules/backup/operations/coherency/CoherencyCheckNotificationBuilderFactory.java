/*
 * Builds the completion notification of a coherency check: the superclass's generic completion
 * part, then a stats part describing the outcome, then a summary of the collected exceptions. The
 * stats part and the summary both read the shared exception receiver. The stats part reads it when
 * its text is built, so it shows what the receiver holds at that moment. The store path gets a
 * trailing slash in the constructor so that the subfolder names appended later form valid paths.
 * Subclasses can change how much exception detail is shown by overriding
 * getExceptionNotificationPart.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.TextUtils;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;

public class CoherencyCheckNotificationBuilderFactory extends GenericNotificationBuilderFactory
{

  protected final CoherencyCheckExceptionReceiver mExceptionReceiver;
  private final LegacyBackupStoreProvider         mBackupStoreProvider;
  private final boolean                           mFixBackup;
  private final SeverityLevel                     mSeverityLevel;
  private final ConfigProvider                    mConfigProvider;
  private final Provisioning                      mProvisioning;
  private final String                            mStore;

  public CoherencyCheckNotificationBuilderFactory(
    CoherencyCheck coherencyCheck,
    String progressTemplate,
    CoherencyCheckExceptionReceiver exceptionReceiver,
    LegacyBackupStoreProvider backupStoreProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    boolean fixBackup,
    SeverityLevel severityLevel
  )
  {
    super(coherencyCheck, progressTemplate);
    mExceptionReceiver = exceptionReceiver;
    mBackupStoreProvider = backupStoreProvider;
    mFixBackup = fixBackup;
    mSeverityLevel = severityLevel;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    // A missing trailing slash is added, so "/opt/backup" becomes "/opt/backup/" and the corrupted
    // metadata folder later reads "/opt/backup/corruptedMetadata/".
    String store = coherencyCheck.exportParameters().getString("store");
    if (!store.endsWith("/"))
    {
      mStore = store + "/";
    }
    else
    {
      mStore = store;
    }
  }

  @Override
  @Nonnull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    // Appended before the exception summary, so readers see the verdict and counters first and the
    // individual issues after them.
    notificationBuilder.append(new CoherencyCheckStatsNotificationPart());
    BodyNotificationPart exceptionSummary = getExceptionNotificationPart();
    notificationBuilder.append(exceptionSummary);
    return notificationBuilder;
  }

  class CoherencyCheckStatsNotificationPart implements BodyNotificationPart
  {

    @Override
    public void appendText(StringBuilder sb, SeverityLevel severityLevel)
    {
      // Picks exactly one of three verdicts. With no exceptions the path is declared valid. With
      // exceptions and no fix run, it suggests rerunning with fixBackup true. With exceptions
      // after a fix run, it says they couldn't be fixed and suggests a deep smart scan only when
      // the store is the default store.
      if (mExceptionReceiver.getExceptionList().isEmpty())
      {
        sb.append("Target path ").append(mStore)
          .append(" is a valid ")
          .append(ModuleName.BACKUP.getCommercialName())
          .append(" backup path.\n");
      }
      else if (!mFixBackup)
      {
        sb.append("The following coherency issues were found in your Backup Path (").append(mStore)
          .append(")\n");
        sb.append("Please run 'zxsuite backup doCoherencyCheck ")
          .append(mStore)
          .append(" fixBackup true' to fix"
            + " the coherency and consistency of your " +
            "Backup Path.");
      }
      else
      {
        sb.append("The following coherency issues were found in your Backup Path (").append(mStore)
          .append(") and couldn't be fixed.\n");

        if (mBackupStoreProvider.isDefaultStore(mStore)) {
          sb.append("Please run the following command to update your backup path's content to the latest state:\n")
            .append("zxsuite backup doSmartScan deep true");
        }
      }
      // The duplicated-state and moved-file lines are added after whichever verdict was chosen,
      // each starting on a new line. They are also added when no exceptions were recorded.
      if (mExceptionReceiver.getTotalDuplicatedStates() > 0)
      {
        sb.append("\n");
        sb.append(mExceptionReceiver.getTotalDuplicatedStates()).append(
          " duplicated states were found");
      }
      if (mExceptionReceiver.getMovedFilesCount() > 0)
      {
        sb.append("\n");
        sb.append(mExceptionReceiver.getMovedFilesCount())
          .append(" corrupted metadata files or orphaned BLOBs not referenced by any metadata "
              + "were fixed or moved to restore " +
            "coherency (moved files size: ")
          .append(TextUtils.bytesAsDisplayString(mExceptionReceiver.getWrittenSize()))
          .append(").\nCorrupted metadata are stored in ")
          .append(mStore)
          .append(CorruptedBackupFilesHandler.CORRUPTED_METADATA)
          .append("/")
          .append(" and orphaned BLOBs are stored");
        // Orphaned BLOBs are located on the backup archive's blobs volume only when archiving is
        // enabled on the local server and the store is the default path. Otherwise they are placed
        // under the store's orphanedBlobs folder.
        Server localServer = mProvisioning.getLocalServer();
        ServerConfig serverConfig = mConfigProvider.getServerConfig();
        if (serverConfig.isBackupArchivingEnabled(localServer)
          && mBackupStoreProvider.isDefaultPath(mStore)) {
          // If reading the blobs volume fails, the ZxError is logged as a warning and only the
          // path is left out. The message continues with " on backup archive", so the notification
          // is still produced.
          try {
            sb.append(" in ")
              .append(
                serverConfig
                  .getBackupBlobsVolume(localServer)
                  .getRoot().getPath()
                  .toString())
              .append("/");
          } catch (ZxError zxError) {
            ZELog.backup.warn(Utils.exceptionToString(zxError));
          }
          sb.append(" on backup archive");
        } else {
          sb.append(" in ")
            .append(mStore)
            .append(CorruptedBackupFilesHandler.ORPHANED_BLOBS)
            .append("/");
        }
        sb.append(" (corrupted items are not part of the backup path)");
      }
    }
  }

  protected BodyNotificationPart getExceptionNotificationPart()
  {
    BodyNotificationPart exceptionSummary;
    // compareTo <= 0 means DEBUG or any level ordered before it, and those levels get the detailed
    // debug listing. A null level, or any level after DEBUG, gets the generic listing.
    if (mSeverityLevel != null && mSeverityLevel.compareTo(SeverityLevel.DEBUG) <= 0)
    {
      exceptionSummary = new GenericDebugExceptionNotificationPart(mExceptionReceiver
        .getExceptionList());
    }
    else
    {
      exceptionSummary = new GenericExceptionNotificationPart(mExceptionReceiver.getExceptionList()
      );
    }
    return exceptionSummary;
  }
}
