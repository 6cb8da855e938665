/*
 * Base class for backup-module operations. It fixes the module name and the BACKUP notification
 * group, and holds the chat backup helper and provisioning for subclasses. Its accessors give
 * typed access to entries in the generic parameter storage of ZEOperation. The string keys name
 * entries in that storage: the backup path, blob volume and human date keys back the accessors
 * defined here.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ZEBackupResourceManager;

import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public abstract class ZEBackupOperation extends ZEOperation
{
  //
  // backup inner resources
  //
  public static final String KEY_SKIPPED_ITEMS = "skippedItems";
  public static final String KEY_SKIPPED_ITEMS_EXCEPTION = "skippedItemsExceptions";
  public static final String KEY_ACCOUNT_ID_LIST = "accountIdList";
  public static final String KEY_MAILBOX_ID_LIST = "mailboxIdList";
  public static final String KEY_EXISTING_BACCOUNT_LIST = "baccountList";
  public static final String KEY_EXISTING_ITEM_LIST = "existingItemList";
  public static final String KEY_LAST_ACCOUNT_ID = "lastAccountId";
  public static final String KEY_LAST_ITEM_ID = "lastItemId";
  public static final String KEY_ITEMS_4_SEC = "items4s";
  public static final String KEY_NUM_CHECKED_ITEMS = "numCheckedItems";
  public static final String KEY_HUMAN_DATE = "humanDate";
  public static final String KEY_BACKUP_PATH = "dataPath";
  public static final String KEY_BACKUP_BLOBS_VFS = "blobsVFS";

  protected final ChatBackupHelper  mChatBackupHelper;
  final Provisioning mProvisioning;

  /**
   * Creates an operation that takes its module name from ModuleName.BACKUP; the superclass is
   * given no explicit id or remote host.
   */
  public ZEBackupOperation(
    Account requester,
    String origin,
    String opName,
    String opDescName,
    Provisioning provisioning,
    ChatBackupHelper chatBackupHelper,
    ConfigAccessor configAccessor
  ) {
    super(
      requester,
      origin,
      ModuleName.BACKUP.toString(),
      opName,
      opDescName,
      configAccessor,
      provisioning);
    mChatBackupHelper = chatBackupHelper;
    mProvisioning = provisioning;
  }
  
  /**
   * Takes an explicit operation id and remote host in addition to the first constructor's
   * arguments, and passes the literal "ZxBackup" as the module name.
   */
  public ZEBackupOperation(
    Account requester,
    String origin,
    String opName,
    String opDescName,
    UUID id,
    String remoteHost,
    Provisioning provisioning,
    ChatBackupHelper chatBackupHelper,
    ConfigAccessor configAccessor
  ) {
    super(
      requester,
      origin,
      "ZxBackup",
      opName,
      opDescName,
      id,
      remoteHost,
      configAccessor,
      provisioning);
    mChatBackupHelper = chatBackupHelper;
    mProvisioning = provisioning;
  }
  
  public String getBackupPath()
  {
    // Returns null when no path has been stored; a value of another type under this key makes the
    // cast throw ClassCastException.
    return (String)this.getParameter(KEY_BACKUP_PATH, null);
  }
  
  public void setBackupPath(String backupPath)
  {
    this.setParameter(KEY_BACKUP_PATH, backupPath);
  }
  
  public ZxVFS getBackupBlobsVolume()
  {
    // Null when no volume has been stored, since the default passed to getParameter is null.
    return (ZxVFS)this.getParameter(KEY_BACKUP_BLOBS_VFS, null);
  }
  
  public void setBackupBlobsVolume(ZxVFS backupBlobsVolume)
  {
    this.setParameter(KEY_BACKUP_BLOBS_VFS, backupBlobsVolume);
  }
  
  public void setHumanDate(String humanDate)
  {
    this.setParameter(KEY_HUMAN_DATE, humanDate);
  }
  
  public String getHumanDate()
  {
    return (String)this.getParameter(KEY_HUMAN_DATE, null);
  }
  
  public boolean isBackupEnabled( Account account ) throws ZimbraException
  {
    // Delegates to the static BackupModule check, so the answer does not depend on any state of
    // this operation.
    return BackupModule.isBackupEnabled(account);
  }

  public ZEBackupResourceManager getResourceManager()
  {
    // Obtained from BackupModule's static accessor on each call rather than held by the operation.
    return BackupModule.getResourceManager();
  }

  @Override
  protected NotificationGroup getNotificationGroup()
  {
    // Completion notifications built by subclasses, such as the shares check report, are sent
    // under this group.
    return NotificationGroup.BACKUP;
  }
  
  public ChatBackupHelper getChatBackupHelper()
  {
    return mChatBackupHelper;
  }
}
