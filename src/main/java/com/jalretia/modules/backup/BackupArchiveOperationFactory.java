/*
 * Creates BackupArchiveOperation instances for a BackupArchive, supplying the shared services and
 * picking a file cleaner for each archive. Retention days come from the chat setting when the
 * archive's name is exactly "DoBackupChat", and from the items setting otherwise. A stub cleaner
 * that does nothing is used when purge customization is disabled for the local server or when
 * retention is below one day. The server config is read once from the ConfigProvider when the
 * factory is constructed.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.lib.OperationFactory;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.Provisioning;

public class BackupArchiveOperationFactory extends OperationFactory {

  private final BackupFileCleanerFactory mBackupFileCleanerFactory;
  private final Provisioning mProvisioning;
  private final ServerConfig mServerConfig;
  private final ZENotifier mZeNotifier;

  private final BulkDeleteService mBulkDeleteService;
  private final FSProvider        mFsProvider;

  private final AttributeList mAttributeList;

  @Inject
  public BackupArchiveOperationFactory(BackupFileCleanerFactory backupFileCleanerFactory,
                                       Provisioning provisioning,
                                       ConfigProvider configProvider,
                                       ZENotifier zeNotifier,
                                       BulkDeleteService bulkDeleteService,
                                       FSProvider fsProvider,
                                       AttributeList attributeList) {
    mBackupFileCleanerFactory = backupFileCleanerFactory;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mZeNotifier = zeNotifier;
    mBulkDeleteService = bulkDeleteService;
    mFsProvider = fsProvider;
    mAttributeList = attributeList;
  }

  /**
   * Its clean does nothing, so the cleanup step in exec becomes a no-op.
   */
  static class BackupFileCleanerStub implements BackupFileCleaner {

    @Override
    public void clean() {
    }
  }

  /**
   * The archive type is told apart only by an exact, case-sensitive match on the name.
   */
  private static boolean isChatArchive(final BackupArchive backupArchive) {
    return "DoBackupChat".equals(backupArchive.getName());
  }

  private int getRetentionDaysBasedOnArchiveType(final BackupArchive backupArchive) {
    if (isChatArchive(backupArchive)) {
      return mServerConfig.getChatBackupRetentionDays(mProvisioning.getLocalServer()).intValue();
    }

    return mServerConfig.getItemsRetentionDays(mProvisioning.getLocalServer()).intValue();
  }

  /**
   * Zero or negative means keep forever: 0 gives true, while 1 gives false and enables purging.
   */
  private static boolean keepFilesForever(final int dataRetentionDays) {
    return dataRetentionDays < 1;
  }

  private BackupFileCleaner createCleaner(
      final BackupArchive backupArchive,
      final int dataRetentionDays
  ) {
    // For example, with purge customization enabled and 30 retention days, a real cleaner is
    // created; with 0 days, or with customization disabled, the stub is returned.
    if (!mServerConfig.isBackupPurgeCustomizationEnabled(mProvisioning.getLocalServer())
        || keepFilesForever(dataRetentionDays)) {
      return new BackupFileCleanerStub();
    }

    // The real cleaner is limited to files in the archive's directory that match its prefix and
    // suffix.
    return mBackupFileCleanerFactory.create(
        dataRetentionDays,
        backupArchive.getDirectory(),
        backupArchive.getPrefix(),
        backupArchive.getSuffix()
    );
  }

  @Override
  public Operation create(final BackupArchive backupArchive, final boolean remoteMetadataUploadRequested) {
    // Retention is read and the cleaner chosen here, at creation time, so config changes made
    // after creation do not affect this operation; visibility and feedback support are always
    // true.
    return new BackupArchiveOperation(
        backupArchive,
        true,
        true,
        createCleaner(backupArchive, getRetentionDaysBasedOnArchiveType(backupArchive)),
        getAdditionalNotificationAddresses(),
        mOrigin,
        mRequesterAddress,
        mServerConfig,
        mProvisioning,
        mZeNotifier,
        mBulkDeleteService,
        mFsProvider,
        mAttributeList,
        remoteMetadataUploadRequested
    );
  }
}
