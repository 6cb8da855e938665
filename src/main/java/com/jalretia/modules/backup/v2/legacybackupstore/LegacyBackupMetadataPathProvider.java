/*
 * Computes where legacy backup metadata lives inside a store. Account metadata is always
 * accounts/<accountId>/account_info. Item metadata is
 * accounts/<accountId>/<prefix>items/<bucket>/<id>, preferring an existing plain file, then an
 * existing ".del" file, and otherwise the plain path. Overloads without an accessor use the
 * default store from the provider.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;

public class LegacyBackupMetadataPathProvider
{
  private final LegacyBackupStoreProvider mBackupStoreProvider;
  private final Provisioning              mProvisioning;
  private final ServerConfig              mServerConfig;

  @Inject
  public LegacyBackupMetadataPathProvider(
    LegacyBackupStoreProvider backupStoreProvider,
    Provisioning provisioning,
    ConfigProvider configProvider
  )
  {
    mBackupStoreProvider = backupStoreProvider;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  public AbsolutePath getPath(ZimbraId accountId)
  {
    return getPath(mBackupStoreProvider.getDefaultStoreAccessor(), accountId);
  }

  /**
   * Builds accounts/<id>/account_info under the given store accessor's root.
   */
  public AbsolutePath getPath(BackupStoreAccessor storeAccessor, ZimbraId accountId)
  {
    return storeAccessor.getRoot().getPath()
      .addChild("accounts")
      .addChild(accountId.getId())
      .addChild("account_info");
  }

  public File getFile(BackupStoreAccessor backupStoreAccessor, BackupItemId id) throws VfsError
  {
    AbsolutePath path = getPath(backupStoreAccessor, id);
    // The absolute path is made relative to the root and resolved from that same root, giving a
    // File handle in the same store.
    return backupStoreAccessor.getRoot().resolveFile(path.relativeTo(backupStoreAccessor.getRoot().getPath()));
  }

  public AbsolutePath getPath(BackupItemId itemId) throws VfsError
  {
    return getPath(mBackupStoreProvider.getDefaultStoreAccessor(), itemId);
  }

  public AbsolutePath getPath(BackupStoreAccessor storeAccessor, BackupItemId itemId) throws VfsError
  {
    // Only account item ids answer true; those map to the account_info path instead of the items
    // tree.
    boolean isAccount = itemId.interpret(
      new BackupItemInterpreter<Boolean>()
      {
        @Override
        public Boolean interpret(BackupZimbraItemId zimbraItemId)
        {
          return false;
        }

        @Override
        public Boolean interpret(BackupDriveItemId driveItemId)
        {
          return false;
        }

        @Override
        public Boolean interpret(BackupChatItemId chatItemId)
        {
          return false;
        }

        @Override
        public Boolean interpret(BackupAccountItemId backupAccountItemId)
        {
          return true;
        }
      }
    );
    if (isAccount)
    {
      return getPath(storeAccessor, itemId.getAccountId());
    }
    else
    {
      String id = itemId.onlyIdWithoutAccount();
      // items are bucketed by the last two characters of their id
      String itemDir = (id.length() == 1) ? ("0" + id) : id.substring(id.length() - 2);
      File file =
        storeAccessor
          .getRoot()
          .resolveDirectory("accounts")
          .resolveDirectory(itemId.getAccountId().getId())
          .resolveDirectory(itemId.directoryPrefix() + "items")
          .resolveDirectory(itemDir)
          .resolveFile(id);
      // The plain file is checked first, so if both the plain file and the ".del" file exist, the
      // plain one is returned.
      if (file.exists().syncAndGet())
      {
        return file.getPath();
      }
      File deletedFile =
        storeAccessor
          .getRoot()
          .resolveDirectory("accounts")
          .resolveDirectory(itemId.getAccountId().getId())
          .resolveDirectory(itemId.directoryPrefix() + "items")
          .resolveDirectory(itemDir)
          .resolveFile(id + ".del");
      if (deletedFile.exists().syncAndGet())
      {
        return deletedFile.getPath();
      }
      // When neither file exists, the plain, non-deleted path is returned.
      return file.getPath();
    }
  }
}
