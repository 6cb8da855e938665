/*
 * Adds a body to the completed-operation notification of a backup archive operation: the path of
 * the written archive and, when one was set, the warning met while building it. Both fields start
 * as empty strings and are changed only through the two setters. The body part reads them when its
 * text is appended, not when ntOperationCompleted builds it.
 */
package com.jalretia.modules.backup;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.vfs.AbsolutePath;

import javax.annotation.Nonnull;

/**
 * Notifications of a BackupArchiveOperation: the completed one tells where the archive was written
 * and the warning met while building it, if any.
 */
public class BackupArchiveNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  private String mBackupArchivePath;
  private String mWarning;

  public BackupArchiveNotificationBuilderFactory(BackupArchiveOperation operation)
  {
    super(operation, "");
    mBackupArchivePath = "";
    mWarning = "";
  }

  public void setBackupArchivePath(AbsolutePath backupArchivePath)
  {
    mBackupArchivePath = backupArchivePath.toString();
  }

  public void setWarning(String warning)
  {
    // A null warning is stored as an empty string, so appendText can call isEmpty without a null
    // check.
    mWarning = warning == null ? "" : warning;
  }

  @Override
  @Nonnull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    // The anonymous part reads the outer fields each time appendText runs, so a path or warning
    // set after this method returns still shows up in the text.
    notificationBuilder.append(new BodyNotificationPart()
    {
      @Override
      public void appendText(StringBuilder sb, SeverityLevel severityLevel)
      {
        sb.append("Backup archive: ").append(mBackupArchivePath).append("\n");
        // The warning line appears only for a non-empty warning; with none set, the body has the
        // archive line alone.
        if (!mWarning.isEmpty())
        {
          sb.append("Warning: ").append(mWarning).append("\n");
        }
      }
    });
    return notificationBuilder;
  }
}
