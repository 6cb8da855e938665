/*
 * Builds the coherency checkers that validate backup metadata against the Zimbra store, with one
 * read-only Zimbra accessor and one clock fixed at construction. Each account checker gets only
 * the exception receiver and the Zimbra accessor. Each item checker also gets the per-call backup
 * store accessor, the inherited legacy metadata path provider, the clock and the double-gzip
 * setting.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.cli.DoCoherencyCheck;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/**
 * The inherited mLegacyBackupMetadataPathProvider is set by the superclass constructor, so both
 * constructors must go through super before the item builder can use it.
 */
public class CoherencyCheckMetadataValidateZimbraFactory extends CoherencyCheckMetadataFactory
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  private final Clock mClock;

  public CoherencyCheckMetadataValidateZimbraFactory(
    LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
    BackupStoreReadOnlyAccessor zimbraAccessor
  )
  {
    // Uses the real clock; the three-argument constructor takes any Clock, for example a fixed one
    // so time-dependent item checks give repeatable results.
    this(legacyBackupMetadataPathProvider, zimbraAccessor, ActualClock.sInstance);
  }

  public CoherencyCheckMetadataValidateZimbraFactory(
    LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
    BackupStoreReadOnlyAccessor zimbraAccessor,
    Clock clock)
  {
    super(legacyBackupMetadataPathProvider);
    mZimbraAccessor = zimbraAccessor;
    mClock = clock;
  }

  @Override
  public CoherencyCheckMetadataAccount buildCheckMetadataAccount(
    BackupStoreReadOnlyAccessor backupStoreAccessor,
    CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    return new CoherencyCheckMetadataAccountValidateZimbra(
      exceptionReceiver,
      mZimbraAccessor);
  }

  @Override
  public CoherencyCheckMetadataItem buildCheckMetadataItem(
    BackupStoreAccessor backupStoreAccessor,
    CoherencyCheckExceptionReceiver exceptionReceiver,
    DoCoherencyCheck.FixDoubleGzipParameter fixDoubleGzip)
  {
    // The per-call backupStoreAccessor goes to the item checker beside the fixed Zimbra accessor,
    // so one factory serves any number of backup stores.
    return new CoherencyCheckMetadataItemValidateZimbra(
      mLegacyBackupMetadataPathProvider,
      exceptionReceiver,
      mZimbraAccessor,
      backupStoreAccessor,
      mClock,
      fixDoubleGzip
    );
  }
}
