package com.jalretia.modules.backup.operations.restore;

import com.jalretia.modules.backup.v2.BackupStoreAccessor;

/**
 * Guice assisted factory: the store restored from is supplied per call.
 */
public interface RawRestoreRouterFactory
{
  RawRestoreRouter create(BackupStoreAccessor backupStoreAccessor);
}
