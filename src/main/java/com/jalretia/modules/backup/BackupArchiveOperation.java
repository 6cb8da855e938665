/*
 * Runs one backup archive as a tracked operation: exec builds the archive, may copy it to the
 * local server's archiving store, records the archive path for notifications, runs the file
 * cleaner, then hands the archive's warning to the notification factory. The constructor takes the
 * operation metadata from the archive and prepares the stopper, the notification factory and the
 * bulk-delete identifier for the local server's archiving store. A failure in building or cleaning
 * is logged and rethrown as OperationBlockingError, while a failure in the remote copy is only
 * logged. One notification factory instance serves every notification request, so what exec sets
 * on it is what notifications see.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackBuilder;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.powerstore.services.bulkdelete.AttributeVFSIdentifier;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;
import com.jalretia.utils.FSProvider;

import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;

public class BackupArchiveOperation extends BaseOperation {

  private final BackupArchive                    mBackupArchive;
  private final BackupFileCleaner                mBackupFileCleaner;
  private final ServerConfig                     mServerConfig;
  private final Provisioning                     mProvisioning;
  private final ZENotifier                       mZeNotifier;
  private final BulkDeleteService                mBulkDeleteService;
  private final FSProvider                       mFsProvider;
  private final boolean                          mRemoteMetadataUploadRequested;
  private final OperationStopper                 mOperationStopper;
  private final BackupArchiveNotificationBuilderFactory mNotificationBuilderFactory;
  private final Server mLocalServer;
  private final AttributeVFSIdentifier mBackupMetadataStoreIdentifier;

  public BackupArchiveOperation(BackupArchive backupArchive,
                                boolean isVisibleByUser,
                                boolean supportFeedback,
                                BackupFileCleaner backupFileCleaner,
                                Set<String> additionalNotificationAddresses,
                                String origin,
                                String requesterAddress,
                                ServerConfig serverConfig,
                                Provisioning provisioning,
                                ZENotifier zeNotifier,
                                BulkDeleteService bulkDeleteService,
                                FSProvider fsProvider,
                                AttributeList attributeList,
                                boolean remoteMetadataUploadRequested) {
    // Each instance gets a fresh OperationId, takes its name and description from the archive, and
    // is placed in the BACKUP operation group.
    super(
      new OperationInfo(
        new OperationId(),
        backupArchive.getName(),
        backupArchive.getDesc(),
        ModuleName.BACKUP,
        isVisibleByUser,
        supportFeedback,
        additionalNotificationAddresses,
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.BACKUP),
        true,
        false
      )
    );
    mBackupArchive = backupArchive;
    mBackupFileCleaner = backupFileCleaner;
    mServerConfig = serverConfig;
    mProvisioning = provisioning;
    // The local server is looked up once here; archiveBackup uses this cached value for its config
    // checks.
    mLocalServer = provisioning.getLocalServer();
    mZeNotifier = zeNotifier;
    mBulkDeleteService = bulkDeleteService;
    mFsProvider = fsProvider;
    mRemoteMetadataUploadRequested = remoteMetadataUploadRequested;
    // The stopper is keyed to this operation's id, and getOperationStopper returns this same
    // instance on every call.
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    // The factory receives this operation, and exec later sets the archive path and warning on it.
    mNotificationBuilderFactory = new BackupArchiveNotificationBuilderFactory(this);
    // The identifier is the server-level instance of the backupArchivingStore attribute for the
    // local server's id; archiveBackup passes it to keepFile along with the copied file's path.
    mBackupMetadataStoreIdentifier = new AttributeVFSIdentifier(attributeList.backupArchivingStore
      .buildAttributeInstanceId(
        ConfigType.server,
        mProvisioning.getLocalServer().getId()));
  }

  @Override
  @Nonnull
  public Container exportParameters() {
    // Only the notification addresses, origin and requester address are exported; the archive
    // itself and the visibility and feedback flags are not.
    Container container = new ContainerImpl();
    OperationInfo operationInfo = this.getOperationInfo();
    container.putListString("additionalNotificationAddresses",
      operationInfo.getAdditionalNotificationAddresses());
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    return container;
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider() {
    // Feedback is always an empty container.
    return new FeedbackProviderImpl(new FeedbackBuilder() {
      @Override
      public Container buildFeedback() {
        return new ContainerImpl();
      }
    });
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper() {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel) {
    // The severity level is ignored; every level gets the same factory.
    return mNotificationBuilderFactory;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData) {
    // The includeSensitiveData flag is ignored as well.
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec() throws OperationBlockingError {
    // The log context is bound to this operation and frozen for the whole run; the finally block
    // ends it on success and on failure.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try {
      // build must run first, because both the remote copy and the notification path depend on the
      // path it returns.
      AbsolutePath archivePath = mBackupArchive.build();
      // archiveBackup catches its own exceptions, so a failed remote copy does not stop the path
      // from being recorded or the cleaner from running.
      archiveBackup(mFsProvider.getFile(archivePath));
      mNotificationBuilderFactory.setBackupArchivePath(archivePath);
      // The cleaner runs only after the new archive exists, so old files are purged only once a
      // newer one has been written.
      mBackupFileCleaner.clean();
      mNotificationBuilderFactory.setWarning(mBackupArchive.getWarning());
    } catch (Exception e) {
      ZELog.backup.crit(ZEUtils.exceptionToString(e));
      throw new OperationBlockingError(getOperationInfo(), e);
    } finally {
      CurrentZeLogContext.end();
    }
  }

  /**
   * The copy happens only when a remote upload was requested and archiving is enabled for the
   * local server; otherwise this method does nothing.
   */
  private void archiveBackup(File file) {
    try {
      if (mRemoteMetadataUploadRequested && mServerConfig
        .isBackupArchivingEnabled(mLocalServer)) {
        final ZxVFS vfs = mServerConfig
          .getBackupArchivingRoot(mLocalServer);
        // The destination is the archive's directory inside the archiving root, under the same
        // file name as the local archive.
        final File archiveFile = vfs.subFS(mBackupArchive.getDirectory())
          .getRoot()
          .resolveFile(file.getName());
        // The destination path is handed to the bulk-delete service before the copy starts.
        mBulkDeleteService.keepFile(mBackupMetadataStoreIdentifier, archiveFile.getPath());
        // syncAndGet blocks until the copy finishes, so exec goes on only after the transfer
        // completes or fails.
        VfsUtils.copy(file, archiveFile).syncAndGet();
      }
    } catch (Exception e) {
      // The error is only logged, at error level, and is not rethrown.
      ZELog.backup.err(Utils.exceptionToString(e));
    }
  }
}
