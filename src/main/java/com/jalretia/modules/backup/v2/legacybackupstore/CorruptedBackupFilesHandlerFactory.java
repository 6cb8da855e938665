/*
 * Assembles the corrupted-files handler for the server's own backup. The live mail store accessor
 * is the source of missing data and the backup accessor is the target. Two content repairs, one
 * for email and one for other items, are wrapped in a BackupItemInBackupContentFix. The handler is
 * given the scan's item sync so objects whose metadata is moved aside are copied again from the
 * live store.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.modules.backup.operations.coherency.BackupEmailContentFix;
import com.jalretia.modules.backup.operations.coherency.BackupItemContentFixImpl;
import com.jalretia.modules.backup.operations.coherency.BackupItemInBackupContentFix;
import com.jalretia.modules.backup.operations.coherency.CorruptedBackupFilesHandler;
import com.jalretia.modules.backup.operations.coherency.MetadataStatesCleaner;
import com.jalretia.modules.backup.operations.scan.ScanOperationBackupItemSync;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;

/**
 * Builds the corrupted files handler of the server's own backup: what is missing or unreadable
 * there is taken again from the live mail store where it still is.
 */
public class CorruptedBackupFilesHandlerFactory
{
  /**
   * Injected collaborators shared by every handler this factory creates; the per-scan accessors
   * come in through create.
   */
  private final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;
  private final FetchZimbraContentVisitorFactory mFetchZimbraContentVisitorFactory;
  private final OperationManager                 mOperationManager;
  private final LegacyBackupStoreProvider        mLegacyBackupStoreProvider;

  @Inject
  public CorruptedBackupFilesHandlerFactory(
    LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
    FetchZimbraContentVisitorFactory fetchZimbraContentVisitorFactory,
    OperationManager operationManager,
    LegacyBackupStoreProvider legacyBackupStoreProvider
  )
  {
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
    mFetchZimbraContentVisitorFactory = fetchZimbraContentVisitorFactory;
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
  }

  /**
   * Each call builds new repair objects, each with its own EmptyExceptionReceiver, so handlers
   * created for different scans share only the injected collaborators.
   */
  public CorruptedBackupFilesHandler create(
    BackupStoreAccessor backupStoreAccessor,
    BackupStoreReadOnlyAccessor zimbraAccessor,
    ScanOperationBackupItemSync backupItemSync,
    OperationInfo operationInfo
  )
  {
    // Both repairs read from zimbraAccessor and write to backupStoreAccessor, and both use
    // MostRecentDateSelector.sInstance to choose which dated version they work on. Only the email
    // repair also receives the operation info, operation manager, store provider and a
    // MetadataStatesCleaner.
    BackupItemInBackupContentFix contentFix = new BackupItemInBackupContentFix(
      new BackupEmailContentFix(
        zimbraAccessor,
        mFetchZimbraContentVisitorFactory,
        operationInfo,
        mOperationManager,
        mLegacyBackupStoreProvider,
        new EmptyExceptionReceiver(),
        MostRecentDateSelector.sInstance,
        new MetadataStatesCleaner(),
        backupStoreAccessor
      ),
      new BackupItemContentFixImpl(
        zimbraAccessor,
        mFetchZimbraContentVisitorFactory,
        new EmptyExceptionReceiver(),
        MostRecentDateSelector.sInstance,
        backupStoreAccessor
      )
    );
    // The item sync is wrapped in Optional.of here, while the export factory passes an empty
    // Optional. With it, the handler re-copies objects after moving their metadata aside.
    return new LegacyBackupStoreCorruptedFilesHandler(
      backupStoreAccessor,
      mLegacyBackupMetadataPathProvider,
      contentFix,
      Optional.of(backupItemSync)
    );
  }
}
