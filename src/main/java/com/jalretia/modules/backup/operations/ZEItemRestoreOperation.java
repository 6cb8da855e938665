/*
 * Restores one backed-up item into an account, choosing mailbox or Drive handling by the shape of
 * the id. The account name, item id and deep-restore flag go through setters into the parameter
 * map and are read back in doOperation, while the target folder is a plain field. doOperation
 * resolves the account and mailbox, opens a log context, then either restores a mailbox item
 * through the backup account record or visits the Drive backup store and passes the entry to
 * DriveItemsRestorer. Both branches store the new id in the context attribute "restoredId", which
 * the completion notification's template refers to.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.OnTimeDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.TextUtils;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Tag;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.NoSuchMailboxException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * The restore operation used to restore a single item, either a mailbox item (numeric id)
 * or a Drive item.
 */
public class ZEItemRestoreOperation extends ZERestoreOperation
{
  /**
   * Keys under which the setters store parameters and the private getters read them back; they
   * also appear in the debug parameter dump.
   */
  public static final String ITEM_ID = "itemId";
  public static final String DEEP_RESTORE = "deepRestore";
  public static final String ACCOUNT_NAME = "accountName";
  private final Provisioning                    mProvisioning;
  private final DriveItemsRestorer              mDriveItemsRestorer;
  private final LegacyBackupStoreProvider      mBackupStoreProvider;
  private final DriveUserFactory                mDriveUserFactory;
  /**
   * Target folder path for mailbox-item restores, null by default. It is not stored in the
   * parameter map, so it does not appear in the debug parameter dump.
   */
  String folderPath;

  public ZEItemRestoreOperation(
    Account requester,
    String origin,
    Provisioning provisioning,
    ChatBackupHelper chatBackupHelper,
    ConfigAccessor configAccessor,
    StoreAccessorProvider storeAccessorProvider,
    VolumeManager volumeManager,
    DriveItemsRestorer driveItemsRestorer,
    LegacyBackupStoreProvider backupStoreProvider,
    DriveUserFactory driveUserFactory
  )
  {
    super(requester, origin, "itemRestoreOperation", "Restores item", provisioning, chatBackupHelper, configAccessor, storeAccessorProvider, volumeManager);

    folderPath = null;
    mProvisioning = provisioning;
    mDriveItemsRestorer = driveItemsRestorer;
    mBackupStoreProvider = backupStoreProvider;
    mDriveUserFactory = driveUserFactory;
  }

  @Override
  public boolean isExternalRestore ()
  {
    return false;
  }

  @Override
  public void doOperation() throws OperationBlockingError {

    // The base class's work runs before any parameter is read.
    super.doOperation();

    try {

      String accountName = getAccountName();
      Boolean deepRestore = getDeepRestore();
      // An unset item id defaults to the empty string, which fails the digits-only test below and
      // is therefore handled as a Drive id.
      String itemIdString = getItemId();

      Account account = mProvisioning.assertAccountByName(accountName);
      Mailbox mailbox = Mailbox.getByAccount(account);
      // A missing mailbox becomes an exception here rather than reaching mailbox.getId() in the
      // log context below.
      if (mailbox == null) {
        throw new NoSuchMailboxException(new RuntimeException());
      }

      // Log lines from here on carry the operation, account and mailbox id; the end() call in the
      // finally block closes this context on both success and failure.
      CurrentZeLogContext.begin()
              .setOperation(this)
              .setAccount(account)
              .set("mid", String.valueOf(mailbox.getId()))
              .freeze();


      try {
        ZEBAccount zebaccount = BackupModule.getResourceManager().getBAccountFromId(account.getId());
        // An account with no backup record stops the operation before any restore is tried.
        if (zebaccount == null) {
          throw new UnableToFindAccountError(this, account);
        }

        // Only unsigned digit strings take the mailbox branch. For example, "257" is restored as
        // mailbox item 257, while "a1b2" or "-5" go to the Drive branch.
        if (itemIdString.matches("^[0-9]+$")) {
          // Numeric ids are mailbox items
          int itemId = Integer.parseInt(itemIdString);
          ZEBItem item = zebaccount.getBItem(itemId);
          Integer restoredId;
          OperationContext zContext = mailbox.newOperationContext();
          // With a folder, the restore uses the operation date and the folder's id. Without one,
          // both are passed as null, so the operation date only affects mailbox restores that name
          // a folder.
          if (folderPath != null) {
            try {
              Folder zefolder = mailbox.getFolderByPath(zContext, folderPath);
              restoredId = item.restore(mailbox, zContext, deepRestore, zebaccount, getDate(), this, zefolder.getId(), true);
            } catch (ZimbraException e) {
              // Any ZimbraException in this try, from the folder lookup or from the restore
              // itself, is reported as an unreadable-directory error naming the path, with the
              // original exception kept as its cause.
              OperationBlockingError newE = new UnableToReadDirectoryError(this, folderPath);
              newE.initCause(e);
              throw newE;
            }
          } else {
            restoredId = item.restore(mailbox, zContext, deepRestore, zebaccount, null, this, null, true);
          }
          getContext().setAttr("restoredId", restoredId);
        } else {
          // Any other id is a Drive item
          final BackupDriveItemId itemId = new BackupDriveItemId(account.getId(), itemIdString);
          final BackupStoreAccessor backupAccessor = mBackupStoreProvider.getDefaultStoreAccessor();
          final DriveUser user = mDriveUserFactory.createFromZimbraAccount(mailbox.getAccount());
          final Date date = getDate();
          final DateSelector dateSelector;
          // With no date, the most recent backed-up version is chosen. Otherwise the selector
          // receives the date as epoch milliseconds.
          if (date == null) {
            dateSelector = new MostRecentDateSelector();
          } else {
            dateSelector = new OnTimeDateSelector(date.getTime());
          }
          // One receiver is shared by the store visit, the restorer and its
          // ThrowBlockingAtFirstException wrapper. It is checked only after the visit returns, so
          // a failure recorded during the visit surfaces at that point.
          final ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
          backupAccessor.visitItemById(new BackupItemVisitor() {
            @Override
            protected void _visit(final BackupItem entry, final ContentAccessorFactory contentAccessorFactory, final ReadInfo readInfo) throws Exception {
              // Each visited entry is restored for the Drive user built from the mailbox's
              // account, using the backup account's id, mail name and map. The resulting id is
              // written to the context on every visit.
              String restoredId = mDriveItemsRestorer.restoreDriveItem(
                      contentAccessorFactory,
                      user,
                      entry,
                      exceptionReceiver,
                      false,
                      zebaccount.getZimbraId(),
                      zebaccount.getMailName(),
                      zebaccount.getMap(getForceAsExternalRestore()).appendMode(),
                      getExternalMap(),
                      backupAccessor,
                      false,
                      true,
                      new DriveItemsRestorer.ThrowBlockingAtFirstException(exceptionReceiver));
              getContext().setAttr("restoredId", restoredId);
            }
          }, exceptionReceiver, dateSelector, itemId);

          exceptionReceiver.throwsBlockingErrorIfNeeded();
        }
      } finally {
        CurrentZeLogContext.end();
      }
    } catch (OperationBlockingError e) {
      // Blocking errors, including the folder and missing-account errors above, pass through
      // unchanged.
      throw e;
    } catch (ZimbraException e) {
      // Any other Zimbra failure is reported as an unknown error, with the original exception kept
      // as the cause.
      OperationBlockingError ex = new OperationBlockingError(this, new UnknownException());
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * The readers return defaults when a parameter is unset: an empty item id, false for deep
   * restore and null for the account name.
   */
  private String getItemId()
  {
    return (String) getParameter(ITEM_ID, "");
  }

  private Boolean getDeepRestore()
  {
    return (Boolean) getParameter(DEEP_RESTORE, false);
  }

  private String getAccountName()
  {
    return (String) getParameter(ACCOUNT_NAME, null);
  }

  @Override
  public String getOperationInfo() {
    // Appends the account, the item and any additional notification addresses to the base text.
    // Addresses are joined with ", " and the line is left out when the set is null or empty.
    String text = super.getOperationInfo();

    text += "Account: " + getAccountName() + "\n";
    text += "Item: " + getItemId() + "\n";

    Set<String> additionalNotifications = additionalNotificationEmails();
    if (additionalNotifications != null && additionalNotifications.size() != 0) {
      text += "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";
    }

    text += "\n";

    return text;
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {

    // The body combines the filled-in restore template, the operation id and host, the operation
    // info and the digest warning. The parameter and context maps are added only when debug info
    // is requested.
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n"
            + "Operation " + getDescName() + " Completed.\n";
    text += notificationText(ITEM_RESTORE_TEMPLATE);
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    text += "\n";
    text += getDigestWarningString();

    if (debugInfo) {
      text += "- debug info -\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }


    return new ZESimpleNotification(
            getNotificationGroup(),
            subject, text,
            getOperationCompletedNotificationLevel(),
            getUUId().toString(),
            additionalNotificationEmails()
    );
  }

  @Override
  public OperationGroupSet getOperationGroups() {
    // Classifies the operation under backup, restore and item.
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.RESTORE, OperationGroup.ITEM);
  }

  @Override
  public boolean mustNotify() {
    // Completion of this operation always produces a notification.
    return true;
  }

  public void setAccountName(String accountName) {
    setParameter(ACCOUNT_NAME, accountName);
  }

  public void setItemId(String id)  {
    setParameter(ITEM_ID, id);
  }

  public void setDeepRestore(boolean deep) {
    setParameter(DEEP_RESTORE, deep);
  }

  /**
   * Stored only on this instance. doOperation reads it to decide whether to restore into a named
   * folder.
   */
  public void setFolder(String folderPath) {
    this.folderPath = folderPath;
  }

  @Override
  public Tag getUndeletedTag(Mailbox mbox) {
    // This operation provides no undeleted tag, so callers must not ask it for one.
    throw new UnsupportedOperationException();
  }

  /**
   * accountName is stored as a parameter by setAccountName, and restoredId is stored in the
   * context by doOperation.
   */
  private static final String ITEM_RESTORE_TEMPLATE
    = "The item was restored in the account ${??,accountName}, the item id is ${??,restoredId}.";
}
