package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.backup.operations.coherency.BackupItemInExportContentFix;
import com.jalretia.modules.backup.operations.coherency.CorruptedBackupFilesHandler;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

/**
 * Builds the corrupted files handler of a store that is not the server's own backup, e.g. an
 * export: it sees the backup files alone, so states whose contents are missing are dropped.
 */
public class CorruptedExportFilesHandlerFactory
{
  private final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;

  @Inject
  public CorruptedExportFilesHandlerFactory(LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider)
  {
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
  }

  public CorruptedBackupFilesHandler create(BackupStoreAccessor backupStoreAccessor)
  {
    return new LegacyBackupStoreCorruptedFilesHandler(
      backupStoreAccessor,
      mLegacyBackupMetadataPathProvider,
      new BackupItemInExportContentFix(),
      Optional.empty()
    );
  }
}
