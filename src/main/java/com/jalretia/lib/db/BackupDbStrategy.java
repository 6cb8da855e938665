/*
 * Runs a one-time HSQLDB backup of a database at a given start version, skipping it when a file
 * for that version already exists. executeBackup guards a single call per instance and delegates
 * to backupCurrentDb, which builds the file name and hands it to BackupDbOperations. SQL failures
 * are logged as warnings and do not stop the caller.
 */
package com.jalretia.lib.db;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

public class BackupDbStrategy
{
  private final BackupDbOperations mBackupDbOperations;
  private final String             mBackupPath;
  private final String             mBackupNamePrefix;
  private final int                mStartVersion;
  private final ModuleName         moduleName;
  /**
   * Starts true when mStartVersion is 0, so a strategy built for version 0 never backs up.
   */
  private       boolean            mAlreadyCalledOnce;

  public BackupDbStrategy(
    BackupDbOperations backupDbOperations,
    String backupPath,
    String backupNamePrefix,
    int startVersion,
    ModuleName moduleName
  )
  {
    mBackupDbOperations = backupDbOperations;
    mBackupPath = backupPath;
    mBackupNamePrefix = backupNamePrefix;
    mStartVersion = startVersion;
    this.moduleName = moduleName;
    mAlreadyCalledOnce = mStartVersion == 0;
  }

  public void executeBackup()
  {
    if (!mAlreadyCalledOnce)
    {
      // Set before the backup runs, so a failed attempt is not retried by a later call on the same
      // instance.
      mAlreadyCalledOnce = true;
      backupCurrentDb();
    }
  }

  private void backupCurrentDb()
  {
    // For mBackupPath "/opt/bk", prefix "db-" and version 5 on a '/' platform this gives
    // "/opt/bk/db-5.tar.gz".
    String backupPath = new StringBuilder(mBackupPath)
        .append(File.separator)
        .append(mBackupNamePrefix)
        .append(mStartVersion)
        .append(".tar.gz")
        .toString();

    if (Files.exists(Paths.get(backupPath)))
    {
      ZELog.backup.info("DB Backup was found already, skipping...");
    }
    else
    {
      try
      {
        mBackupDbOperations.execBackup(backupPath);
      } catch (SQLException e)
      {
        // Only SQLException is caught here; unchecked exceptions from execBackup still reach the
        // caller of executeBackup.
        ZELog.backup.warn("Failed to backup " + moduleName.getCommercialName() + " db version " + mStartVersion + " during the update: " + ZEUtils.exceptionToString(
          e
        ));
      }
    }
  }
}
