/*
 * Restores the backed-up Drive nodes of one source account into a destination Drive user. The two
 * public restoreItems overloads fix whether new node ids are generated and pass everything to the
 * private restoreItems. That method opens a store accessor on the legacy backup volume, picks
 * either the latest or a point-in-time state, and visits the account's items, restoring only Drive
 * item ids. restoreDriveItem copies each item's metadata and remaps its node, parent-folder and
 * account ids, restoring a missing parent folder first by recursion. It then hands the container
 * and a content lookup to the Drive accessor, reporting per-item failures to the
 * ItemRestoreCallback, whose afterAccount runs after the visit.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Error.BackupTooOldError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.ItemBackupMap;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.OnTimeDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.utils.DeepCopy;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Nullable;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;

public class DriveItemsRestorer {

  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final DriveAccessorProvider     mDriveAccessorProvider;
  private final ActivityManager           mActivityManager;
  private final ZENotifier                mZeNotifier;
  private final LicenseManager            mLicenseManager;
  private final PackageVendor             mPackageVendor;
  private final DriveUserFactory          mDriveUserFactory;
  /**
   * Consulted only to check whether a remapped share target exists as an account or a group before
   * the remapping is logged.
   */
  private final Provisioning              mProvisioning;

  /**
   * Hooks called during a restore: onNextItem before each Drive item, onSuccessfulRestore after
   * the Drive accessor accepts one, onException on a per-item failure, and afterAccount once after
   * all items of the account were visited; only onException has no default.
   */
  public interface ItemRestoreCallback {
    default void onNextItem() {}
    default void onSuccessfulRestore() {}
    void onException(String source, String sourceName, String destination, String blobCode,
        Exception exception
    );
    default void afterAccount() throws OperationBlockingError {}
  }

  /**
   * Hands each item exception to the ExceptionReceiver and, after the account, lets that receiver
   * throw an OperationBlockingError if it decides one is due; when that happens is up to the
   * receiver.
   */
  public static class ThrowBlockingAtFirstException implements ItemRestoreCallback {
    private final ExceptionReceiver mExceptionReceiver;

    public ThrowBlockingAtFirstException(ExceptionReceiver exceptionReceiver) {
      mExceptionReceiver = exceptionReceiver;
    }

    @Override
    public void onException(
        String sourceId,
        String sourceName,
        String destinationName,
        String blobCode,
        Exception exception
    ) {
      mExceptionReceiver.continueAfterException(exception);
    }

    @Override
    public void afterAccount() throws OperationBlockingError {
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
  }

  @Inject
  public DriveItemsRestorer(
      LegacyBackupStoreProvider legacyBackupStoreProvider,
      DriveAccessorProvider driveAccessorProvider,
      ActivityManager activityManager,
      ZENotifier zeNotifier,
      LicenseManager licenseManager,
      PackageVendor packageVendor,
      DriveUserFactory driveUserFactory,
      Provisioning provisioning
  ) {
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mDriveAccessorProvider = driveAccessorProvider;
    mActivityManager = activityManager;
    mZeNotifier = zeNotifier;
    mLicenseManager = licenseManager;
    mPackageVendor = packageVendor;
    mDriveUserFactory = driveUserFactory;
    mProvisioning = provisioning;
  }

  /**
   * Keeps the backup's node ids (createNewIds false) with a fresh, empty ItemBackupMap; account
   * ids inside the metadata are remapped through provisioningBackupMap.
   */
  public void restoreItems(
      @Nullable Date destDate,
      String sourceFolderPath,
      ZxVFS legacyBackupVolume,
      String accountId,
      String accountName,
      String destinationAccountId,
      ProvisioningBackupMap provisioningBackupMap,
      boolean linksRestoreNeeded,
      boolean createFolderWhenMissing,
      ItemRestoreCallback itemRestoreCallback
  ) throws OperationBlockingError {
    restoreItems(
        destDate,
        sourceFolderPath,
        legacyBackupVolume,
        accountId,
        accountName,
        destinationAccountId,
        false,
        new ItemBackupMap(),
        provisioningBackupMap,
        linksRestoreNeeded,
        createFolderWhenMissing,
        itemRestoreCallback
    );
  }

  /**
   * Generates new node ids (createNewIds true) and tracks folder ids in the caller's
   * itemBackupMap, so several calls sharing one map resolve parents restored earlier; with a fresh
   * ProvisioningBackupMap, account fields equal to the source account id are set to the
   * destination user's uuid.
   */
  public void restoreItems(
      @Nullable Date destDate,
      String sourceFolderPath,
      ZxVFS legacyBackupVolume,
      String accountId,
      String sourceAccountName,
      String destinationAccountId,
      ItemBackupMap itemBackupMap,
      boolean linksRestoreNeeded,
      boolean createFolderWhenMissing,
      ItemRestoreCallback itemRestoreCallback
  ) throws OperationBlockingError {
    restoreItems(
        destDate,
        sourceFolderPath,
        legacyBackupVolume,
        accountId,
        sourceAccountName,
        destinationAccountId,
        true,
        itemBackupMap,
        new ProvisioningBackupMap(),
        linksRestoreNeeded,
        createFolderWhenMissing,
        itemRestoreCallback
    );
  }

  private void restoreItems(
      @Nullable Date destDate,
      String sourceFolderPath,
      ZxVFS legacyBackupVolume,
      String accountId,
      String accountName,
      String destinationAccountId,
      boolean createNewIds,
      ItemBackupMap itemBackupMap,
      ProvisioningBackupMap provisioningBackupMap,
      boolean linksRestoreNeeded,
      boolean createFolderWhenMissing,
      ItemRestoreCallback itemRestoreCallback
  ) throws OperationBlockingError {
    BackupStoreAccessor backupAccessor =
        mLegacyBackupStoreProvider.buildCustomStoreAccessor(sourceFolderPath, legacyBackupVolume);

    // A null destDate restores each item's latest state; otherwise the state at destDate's epoch
    // milliseconds is chosen.
    DateSelector dateSelector = new MostRecentDateSelector();
    if (destDate != null) {
      dateSelector = new OnTimeDateSelector(destDate.getTime());
    }
    // Collects errors from the visit itself; it is checked only after afterAccount, so a blocking
    // error thrown by the callback comes out first.
    ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();

    // Resolved once and shared by every item of this account, including parent folders restored by
    // recursion.
    DriveUser driveUser = mDriveUserFactory.createFromZimbraAccountId(destinationAccountId);

    BackupItemVisitor visitor = new BackupItemVisitor() {
      @Override
      protected void _visit(
          BackupItem entry,
          ContentAccessorFactory contentAccessorFactory,
          ReadInfo readInfo
      ) {
        // Zimbra, chat and account entries return null here and are skipped; only Drive items are
        // restored.
        entry
            .getId()
            .interpret(new BackupItemInterpreter<Void>() {
              @Override
              public Void interpret(BackupZimbraItemId zimbraItemId) {
                return null;
              }

              @Override
              public Void interpret(BackupDriveItemId driveItemId) {
                try {
                  itemRestoreCallback.onNextItem();
                  restoreDriveItem(
                      contentAccessorFactory,
                      driveUser,
                      entry,
                      exceptionReceiver,
                      createNewIds,
                      accountId,
                      accountName,
                      itemBackupMap,
                      provisioningBackupMap,
                      backupAccessor,
                      linksRestoreNeeded,
                      createFolderWhenMissing,
                      itemRestoreCallback
                  );
                } catch (Exception e) {
                  itemRestoreCallback
                      .onException(accountId, accountName, driveUser.getUuid(), entry.getId().toString(), e);
                }
                return null;
              }

              @Override
              public Void interpret(BackupChatItemId chatItemId) {
                return null;
              }

              @Override
              public Void interpret(BackupAccountItemId backupAccountItemId) {
                return null;
              }
            });
      }
    };

    // Every item passes the metadata filter; only the date selector narrows which state is read.
    FilterPassAll<BackupItem> metadataFilter = new FilterPassAll<>();
    backupAccessor
        .visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, new ZimbraId(accountId));
    // Runs after every item was visited, so a callback that collected exceptions can decide to
    // block at this point.
    itemRestoreCallback.afterAccount();
    exceptionReceiver.throwsBlockingErrorIfNeeded();
  }

  /**
   * Returns the node id written into the restored container, a new UUID, a mapped id or the
   * backup's own id, or null when a map write or the Drive restore failed; BackupTooOldError comes
   * from the trial check.
   */
  public String restoreDriveItem(
      ContentAccessorFactory contentAccessorFactory,
      DriveUser driveUser,
      BackupItem entry,
      ExceptionReceiver exceptionReceiver,
      boolean createNewIds,
      String sourceAccountId,
      String sourceAccountName,
      ItemBackupMap itemBackupMap,
      ProvisioningBackupMap provisioningBackupMap,
      BackupStoreAccessor backupStoreAccessor,
      boolean linksRestoreNeeded,
      boolean createFolderWhenMissing,
      ItemRestoreCallback itemRestoreCallback
  ) throws BackupTooOldError {
    // Only the first metadata state is used; its metadata sub-container is deep-copied, so the id
    // rewrites below go to the copy.
    MetadataState state = entry.getMetadata().getStates().get(0);
    Container container = DeepCopy.cloneContainer(state.getContainer().getContainer("metadata"));
    // The trial check runs only for states that carry a start_date.
    if (state.getContainer().has("start_date")) {
      ZEUtils.validBackupTrialCheck(
          mZeNotifier,
          mPackageVendor,
          mLicenseManager,
          null,
          state.getContainer().getLong("start_date")
      );
    }
    boolean isFolder = container.getInt("node_type") == DriveNodeType.Folder.toShort();
    if (createNewIds) {
      String nodeId = container.getString("node_id");
      String folderId = container.getString("folder_id");
      // A folder seen again resolves to the id given the first time; e.g. backup folder F first
      // mapped to new id N makes every later child with folder_id F point to N.
      if (isFolder) {
        if (itemBackupMap.has(sourceAccountId, nodeId)) {
          nodeId = itemBackupMap.resolve(sourceAccountId, nodeId);
        } else {
          String newId = UUID.randomUUID().toString();
          try {
            itemBackupMap.addDirectory(sourceAccountId, nodeId, newId);
            nodeId = newId;
          } catch (IOException e) {
            itemRestoreCallback
                .onException(sourceAccountId, sourceAccountName, driveUser.getUuid(), entry.getId().toString(), e);
            return null;
          }
        }
      } else {
        // Files are never put in itemBackupMap, because only parent folder ids are looked up
        // later.
        nodeId = UUID.randomUUID().toString();
      }
      if (itemBackupMap.has(sourceAccountId, folderId)) {
        folderId = itemBackupMap.resolve(sourceAccountId, folderId);
      } else {
        // parent folder not restored yet: restore it first from its most recent backup
        String[] restoredFolderId = new String[1];
        backupStoreAccessor.visitItemById(new BackupItemVisitor() {
          @Override
          protected void _visit(
              BackupItem entry,
              ContentAccessorFactory contentAccessorFactory,
              ReadInfo readInfo
          ) {
            restoredFolderId[0] = entry
                .getId()
                .interpret(new BackupItemInterpreter<String>() {
                  @Override
                  public String interpret(BackupZimbraItemId zimbraItemId) {
                    return null;
                  }

                  @Override
                  public String interpret(BackupDriveItemId driveItemId) {
                    try {
                      return restoreDriveItem(
                          contentAccessorFactory,
                          driveUser,
                          entry,
                          exceptionReceiver,
                          createNewIds,
                          sourceAccountId,
                          sourceAccountName,
                          itemBackupMap,
                          provisioningBackupMap,
                          backupStoreAccessor,
                          linksRestoreNeeded,
                          createFolderWhenMissing,
                          itemRestoreCallback
                      );
                    } catch (Exception e) {
                      itemRestoreCallback.onException(sourceAccountId,
                          sourceAccountName,
                          driveUser.getUuid(),
                          entry.getId().toString(),
                          e
                      );
                      return null;
                    }
                  }

                  @Override
                  public String interpret(BackupChatItemId chatItemId) {
                    return null;
                  }

                  @Override
                  public String interpret(BackupAccountItemId backupAccountItemId) {
                    return null;
                  }
                });
          }
        }, exceptionReceiver, new MostRecentDateSelector(), new BackupDriveItemId(sourceAccountId, folderId));
        // Null when no backup of the parent was found or its restore failed; folder_id then keeps
        // its backup value.
        folderId = restoredFolderId[0];
        if (folderId != null) {
          try {
            // The recursive call already stored the old-to-new entry, so this adds the new id
            // mapping to itself.
            itemBackupMap.addDirectory(sourceAccountId, folderId, folderId);
          } catch (IOException e) {
            itemRestoreCallback
                .onException(sourceAccountId, sourceAccountName, driveUser.getUuid(), entry.getId().toString(), e);
            return null;
          }
        }
      }

      container.putString("node_id", nodeId);
      if (folderId != null) {
        container.putString("folder_id", folderId);
      }
    }
    // Each account field below is rewritten via updateAccountId, using the provisioning map first
    // and the source account id as fallback.
    updateAccountId(provisioningBackupMap, sourceAccountId, container, "creator_id", driveUser.getUuid());

    for (Container version : container.optListContainer("revision", Collections.emptyList())) {
      updateAccountId(provisioningBackupMap, sourceAccountId, version, "editor_id", driveUser.getUuid());
    }

    // Share targets are rewritten only through the provisioning map; a target missing from it is
    // kept as is and the share is logged, and the share list is rebuilt and written back.
    if (linksRestoreNeeded) {
      ContainerListContainer shares = new ContainerListContainer();
      for (Container share : container.optListContainer("share", Collections.emptyList())) {
        String oldAccountId = share.getString("target_uuid");
        if (provisioningBackupMap != null && provisioningBackupMap.has(oldAccountId)) {
          String newAccountId = provisioningBackupMap.resolve(oldAccountId);
          share.putString("target_uuid", newAccountId);
          // The remapping is logged only when the new target exists as an account or a group here.
          if (null != mProvisioning.getAccountById(share.getString("target_uuid")) ||
              null != mProvisioning.getGroupById(share.getString("target_uuid"))) {
            ZELog.backup.info(String.format(
                "Restored share for account %s: old target %s => new target %s",
                driveUser.getUuid(),
                oldAccountId,
                newAccountId
            ));
          }
        } else {
          ZELog.backup.info("Unable to retrieve share target " + oldAccountId + " is on a different server");
          ZELog.backup.debug(share.toPrettyJsonString());
        }
        shares.add(share);
      }
      container.putListContainer("share", shares);
    }

    for (Container custom : container.optListContainer("custom", Collections.emptyList())) {
      updateAccountId(provisioningBackupMap, sourceAccountId, custom, "user_id", driveUser.getUuid());
    }

    for (Container activity : container.optListContainer("activity", Collections.emptyList())) {
      updateAccountId(provisioningBackupMap, sourceAccountId, activity, "user_id", driveUser.getUuid());
    }


    // The Drive accessor asks for content by (uuid, version, digest); the lambda returns the
    // backed-up content whose revision equals version, still returning it on a digest mismatch
    // after a warning, and empty when no revision matches.
    try {
      mDriveAccessorProvider
          .get(driveUser)
          .restoreItem(driveUser, container, (uuid, version, digest) -> {
            Optional<Collection<ContentAccessor>> contentAccessorList = contentAccessorFactory.get(state);
            if (contentAccessorList.hasValue()) {
              for (ContentAccessor accessor : contentAccessorList.get()) {
                if (accessor.getRevision() == version) {
                  if (!accessor.getDigest().equals(digest)) {
                    ZELog.backup.warn("Digest mismatch for item " + uuid + " version " + version);
                  }
                  return Optional.of(new InputStreamReader(mActivityManager, accessor.getDigestContent()));
                }
              }
            }
            return Optional.empty();
          }, !createNewIds, createFolderWhenMissing);
      itemRestoreCallback.onSuccessfulRestore();
      return container.getString("node_id");
    } catch (DriveError driveError) {
      // Unlike the other reports this passes the destination user's name and the item id without
      // its account part.
      itemRestoreCallback.onException(
          sourceAccountId,
          sourceAccountName,
          driveUser.getName(),
          entry.getId().onlyIdWithoutAccount(),
          driveError
      );
    }
    return null;
  }

  /**
   * Rewrites one account-id field in place: a value found in provisioningBackupMap becomes its
   * mapped id; else a value equal to the source account id becomes newAccountId; any other value
   * or a missing field is left alone. E.g. creator_id "S" with S unmapped and S the source becomes
   * the destination uuid.
   */
  private void updateAccountId(
      ProvisioningBackupMap provisioningBackupMap,
      String oldAccountId,
      Container container,
      String field,
      String newAccountId
  ) {
    if (container.has(field)) {
      String oldCreatorId = container.getString(field);
      if (provisioningBackupMap != null && provisioningBackupMap.has(oldCreatorId)) {
        container.putString(field, provisioningBackupMap.resolve(oldCreatorId));
      } else if (oldCreatorId.equals(oldAccountId)) {
        container.putString(field, newAccountId);
      }
    }
  }
}
