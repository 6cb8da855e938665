/*
 * Assisted-injection factory that builds a JSONExceptionHandlerTryToFixBackupFile bound to the
 * given accessor, the store whose files it will try to repair.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.modules.backup.operations.JSONExceptionHandlerTryToFixBackupFile;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

public interface JSONExceptionHandlerTryToFixBackupFileFactory
{
  public JSONExceptionHandlerTryToFixBackupFile create(BackupStoreAccessor accessor);
}
