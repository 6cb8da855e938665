/*
 * Assisted-injection factory that builds a JSONExceptionHandler bound to the given backup store
 * accessor.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.modules.backup.operations.JSONExceptionHandler;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

public interface JSONExceptionHandlerFactory
{
  public JSONExceptionHandler create(BackupStoreAccessor backupStoreAccessor);
}
