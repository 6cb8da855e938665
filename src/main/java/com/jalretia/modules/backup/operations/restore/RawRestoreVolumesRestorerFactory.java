package com.jalretia.modules.backup.operations.restore;

import com.jalretia.modules.backup.v2.BackupStoreAccessor;

/**
 * Guice assisted factory: the store and the error receiver are supplied per call.
 */
public interface RawRestoreVolumesRestorerFactory
{
  RawRestoreVolumesRestorer create(
    BackupStoreAccessor backupStoreAccessor,
    RawRestoreExceptionReceiver rawRestoreExceptionReceiver
  );
}
