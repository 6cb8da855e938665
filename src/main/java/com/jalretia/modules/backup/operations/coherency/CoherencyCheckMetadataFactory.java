/*
 * Builds the account and item metadata checks used when only the backup is read, with a new
 * checker on each call. The legacy path provider given at construction goes into every item
 * checker, along with that call's store accessor, receiver and double gzip setting.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.cli.DoCoherencyCheck;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;

/**
 * Supplies the metadata checks of a coherency check that looks at the backup alone.
 */
public class CoherencyCheckMetadataFactory
{
  protected final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;

  public CoherencyCheckMetadataFactory(LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider)
  {
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
  }

  /**
   * Each call returns an independent checker, whose class of service and domain sets start empty.
   */
  public CoherencyCheckMetadataAccount buildCheckMetadataAccount(
    BackupStoreReadOnlyAccessor backupStoreAccessor,
    CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    return new CoherencyCheckMetadataAccount(exceptionReceiver);
  }

  public CoherencyCheckMetadataItem buildCheckMetadataItem(
    BackupStoreAccessor backupStoreAccessor,
    CoherencyCheckExceptionReceiver exceptionReceiver,
    DoCoherencyCheck.FixDoubleGzipParameter fixDoubleGzip
  )
  {
    return new CoherencyCheckMetadataItem(
      mLegacyBackupMetadataPathProvider,
      exceptionReceiver,
      backupStoreAccessor,
      fixDoubleGzip
    );
  }
}
