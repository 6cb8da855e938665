/*
 * Routes one backed-up object by the kind of its id, through a BackupItemInterpreter, after
 * picking its newest state with MostRecentDateSelector. Each branch runs inside run(), which
 * returns any exception instead of throwing it, so the interpreter methods need no throws clause;
 * restore then rethrows that exception. Accounts are created from the attrs of that state when
 * they are missing. Mail items are decoded from encoded metadata and given their content from the
 * digest files of the store. Drive nodes go to a RawRestoreDrive built for each call. The time
 * that restoreMailboxIndex returns is the value restoreAfterItems takes to reindex from.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.DriveUser;

import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Sends each backed-up object of a raw restore to what puts it back with its own id: an account
 * through the directory (then its mailbox and index), a mail item into its mailbox with its
 * content, a drive node through drive. Chat data is restored on its own.
 */
public class RawRestoreRouter
{
  private final BackupStoreAccessor    mBackupStoreAccessor;
  private final Provisioning           mProvisioning;
  private final MailboxManager         mMailboxManager;
  private final RawRestoreMailboxIndex mRawRestoreMailboxIndex;
  private final RawRestoreDriveFactory mRawRestoreDriveFactory;
  private final DriveAccessorProvider  mDriveAccessorProvider;
  private final DriveUserFactory       mDriveUserFactory;

  @Inject
  public RawRestoreRouter(
    @Assisted BackupStoreAccessor backupStoreAccessor,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    RawRestoreMailboxIndex rawRestoreMailboxIndex,
    RawRestoreDriveFactory rawRestoreDriveFactory,
    DriveAccessorProvider driveAccessorProvider,
    DriveUserFactory driveUserFactory
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mRawRestoreMailboxIndex = rawRestoreMailboxIndex;
    mRawRestoreDriveFactory = rawRestoreDriveFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveUserFactory = driveUserFactory;
  }

  public void restore(final Metadata metadata, final boolean skipProvisioning, final boolean deleteWhenConflict) throws Exception
  {
    // The first state the selector returns is the only state that accounts and mail items use.
    // Drive items get the whole metadata instead.
    final MetadataState state = metadata.get(MostRecentDateSelector.sInstance).get(0);
    Exception failure = metadata.getId().interpret(new BackupItemInterpreter<Exception>()
    {
      @Override
      public Exception interpret(BackupZimbraItemId zimbraItemId)
      {
        return run(() -> restoreZimbraItem(zimbraItemId, state, deleteWhenConflict));
      }

      @Override
      public Exception interpret(BackupDriveItemId driveItemId)
      {
        return run(() -> restoreDriveItem(driveItemId, metadata, skipProvisioning, deleteWhenConflict));
      }

      @Override
      public Exception interpret(BackupChatItemId chatItemId)
      {
        // Chat ids produce no failure here and are only logged.
        ZELog.backup.debug("Chat item " + chatItemId + " is restored with the chat data");
        return null;
      }

      @Override
      public Exception interpret(BackupAccountItemId backupAccountItemId)
      {
        return run(() -> restoreAccount(backupAccountItemId, metadata, state, skipProvisioning, deleteWhenConflict));
      }
    });
    // A null result means the branch succeeded. Otherwise its own exception is rethrown unchanged,
    // not wrapped.
    if (failure != null)
    {
      throw failure;
    }
  }

  /**
   * Works like Runnable, but may throw checked exceptions, so the branch bodies can be written as
   * lambdas.
   */
  private interface Step
  {
    void run() throws Exception;
  }

  /**
   * Catches Exception, so runtime exceptions are returned as well; Errors still propagate.
   */
  private static Exception run(Step step)
  {
    try
    {
      step.run();
      return null;
    }
    catch (Exception e)
    {
      return e;
    }
  }

  private void restoreAccount(
    BackupItemId id,
    Metadata metadata,
    MetadataState state,
    boolean skipProvisioning,
    boolean deleteWhenConflict
  ) throws Exception
  {
    String accountId = id.getAccountId().getId();
    Account account = mProvisioning.getAccountById(accountId);
    // An existing account is replaced only when conflicts delete and provisioning is allowed. With
    // skipProvisioning the existing account is kept. For example, an existing account with
    // deleteWhenConflict=true and skipProvisioning=true is not deleted, and only its mailbox is
    // fetched.
    if (account != null && deleteWhenConflict && !skipProvisioning)
    {
      ZELog.backup.info("Deleting account " + account.getName() + " to restore it from the backup");
      mProvisioning.deleteAccountById(accountId);
      account = null;
    }
    if (account == null)
    {
      if (skipProvisioning)
      {
        // A missing account cannot be created without provisioning, so the object fails.
        throw new RawRestore.RestoreFailed("Account " + accountId + " does not exist and provisioning is skipped");
      }
      // optValue(null) turns an absent name into null, which the next check rejects.
      String name = ZEUtils.getAccountNameFromMetadata(metadata).optValue(null);
      if (name == null)
      {
        throw new RawRestore.RestoreFailed("Account " + accountId + " has no name in the backup");
      }
      ZELog.backup.info("Restoring account " + name);
      Container attrsContainer = state.getContainer().getContainer("attrs");
      // toAttrs drops objectClass and the creation timestamp, turns lists into String arrays and
      // skips nested containers.
      Map<String, Object> attrs = RawRestoreProvisioningRestorer.toAttrs(attrsContainer);
      // The account is created with a null password argument.
      mProvisioning.createAccount(name, null, attrs);
    }
    // The result is unused. Any exception from fetching the mailbox still fails the account
    // restore.
    mMailboxManager.getMailboxByAccountId(accountId);
  }

  private void restoreZimbraItem(BackupZimbraItemId id, MetadataState state, boolean deleteWhenConflict) throws Exception
  {
    // Deleted states and states without encoded metadata are skipped silently, with no failure.
    if (state.isDeleted() || !state.getContainer().has("metadata"))
    {
      return;
    }
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(id.getAccountId().getId());
    // The metadata is decoded with the running server's version.
    Item.UnderlyingData data = Item.decodeZimbraMetadata(ZimbraVersion.current, state.getContainer().getString("metadata"));
    InputStream content = null;
    try
    {
      String digest = state.getContainer().optString("digest", "");
      if (!digest.isEmpty())
      {
        File contentFile = mBackupStoreAccessor.getDigestFile(digest);
        // When there is no digest, or its file is missing, content stays null and the item is
        // restored without a body.
        if (contentFile.exists().syncAndGet())
        {
          content = contentFile.openInputStreamWrapper();
          if (contentFile.isGzipped())
          {
            // The gzip stream wraps the file stream, so closing content closes both.
            content = new GZIPInputStream(content);
          }
        }
      }
      mailbox.rawRestoreItem(data, content, deleteWhenConflict);
    }
    finally
    {
      // This also runs when rawRestoreItem throws, and it accepts a null content.
      ZEUtils.closeQuietly(content);
    }
  }

  private void restoreDriveItem(BackupDriveItemId id, Metadata metadata, boolean skipProvisioning, boolean deleteWhenConflict) throws Exception
  {
    DriveUser user = mDriveUserFactory.createFromZimbraAccountId(id.getAccountId().getId());
    // A drive user and accessor are built for every call; nothing is cached between items.
    RawRestoreDrive rawRestoreDrive = mRawRestoreDriveFactory.create(mDriveAccessorProvider.get(user), user, mBackupStoreAccessor);
    if (deleteWhenConflict)
    {
      try
      {
        // The existing node is removed first so that the restore does not conflict with it.
        rawRestoreDrive.delete(id.getDriveNodeId(mDriveUserFactory));
      }
      catch (RawRestore.RestoreFailed notThere)
      {
        // nothing to replace
      }
    }
    // deleteWhenConflict is passed on again, after the delete above.
    rawRestoreDrive.restore(metadata, skipProvisioning, deleteWhenConflict);
  }

  /**
   * Unpacks the mailbox index the backup keeps for the account; gives its time, or -1 when there
   * is none.
   */
  public long restoreMailboxIndex(Metadata metadata) throws Exception
  {
    String accountId = metadata.getId().getAccountId().getId();
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId);
    // The saved index is looked for under accounts/<accountId> from the root of the store.
    return mRawRestoreMailboxIndex.restoreIndex(
      mBackupStoreAccessor.getRoot().resolveDirectory("accounts").resolveDirectory(accountId),
      mailbox
    );
  }

  /**
   * Items changed after the index was saved, or all of them when no index was, are not in the
   * restored index: the mailbox is indexed again from that time.
   */
  public void restoreAfterItems(Metadata metadata, boolean skipProvisioning, boolean deleteWhenConflict, long timeStampIndex) throws Exception
  {
    String accountId = metadata.getId().getAccountId().getId();
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId);
    ZELog.backup.info("Indexing account " + accountId + " items changed since " + (timeStampIndex < 0 ? "ever" : String.valueOf(timeStampIndex)));
    // A negative time is clamped to 0, so every item is reindexed. For example, -1 logs "ever" and
    // reindexes since 0, while 1500 reindexes items changed since 1500.
    mailbox.reIndexItemsChangedSince(Math.max(timeStampIndex, 0L));
  }
}
