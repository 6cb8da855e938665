package com.jalretia.modules.backup;

import java.io.File;

/**
 * Tells whether a backup path has been initialized: a scan wrote its statistics there.
 */
public class BackupChecker
{
  public boolean isBackupInitialized(String backupPath)
  {
    return new File(backupPath, "backupstat").exists();
  }
}
