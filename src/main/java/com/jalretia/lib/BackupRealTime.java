package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerListener;
import org.openzal.zal.Provisioning;

/**
 * Real-time backup service: while started, it turns backup events (mailbox creation and deletion,
 * and the operations other parts hand in through handleOperation) into entries of the
 * BackupOperationQueue, whose consumer runs them. Events for a mailbox paused with
 * disableBackupForMailbox, or arriving while the service is stopped, are dropped.
 */
@Singleton
public class BackupRealTime implements Service, MailboxManagerListener
{
  private final Provider<BackupOperationQueue> mBackupOperationQueue;
  private final MailboxManager       mMailboxManager;
  private final Provisioning         mProvisioning;
  private final Set<Long>            mDisabledMailboxes;
  private final AtomicBoolean        mIsRunning;

  @Inject
  public BackupRealTime(
    Provider<BackupOperationQueue> backupOperationQueue,
    MailboxManager mailboxManager,
    Provisioning provisioning
  )
  {
    mBackupOperationQueue = backupOperationQueue;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mDisabledMailboxes = ConcurrentHashMap.newKeySet();
    mIsRunning = new AtomicBoolean(false);
  }

  @Override
  public void start() throws ServiceStartException
  {
    if (mIsRunning.compareAndSet(false, true))
    {
      mBackupOperationQueue.get().start();
      mMailboxManager.addListener(this);
    }
  }

  @Override
  public void stop()
  {
    if (mIsRunning.compareAndSet(true, false))
    {
      mMailboxManager.removeListener(this);
      mBackupOperationQueue.get().stop();
    }
  }

  public void disableBackupForMailbox(long mailboxId)
  {
    mDisabledMailboxes.add(mailboxId);
  }

  public void reEnableBackupForMailbox(long mailboxId)
  {
    mDisabledMailboxes.remove(mailboxId);
  }

  /**
   * Queues one operation for the account. The set holds the items of an ITEM_SCAN; a null set
   * stands for no items.
   */
  public void handleOperation(
    BackupOperation operation,
    String accountName,
    String accountId,
    long mailboxId,
    @Nullable Set<BackupItemId> set
  )
  {
    if (!mIsRunning.get() || mDisabledMailboxes.contains(mailboxId))
    {
      return;
    }
    final long time = System.currentTimeMillis();
    ZELog.backup.debug("Real time backup: " + operation + " for " + accountName + " (mailbox " + mailboxId + ")");
    switch (operation)
    {
      case ACCOUNT_INFO:
        mBackupOperationQueue.get().enqueueUpdateAccountInfoOperation(accountName, accountId, time);
        break;
      case ACCOUNT_SCAN:
        mBackupOperationQueue.get().enqueueAccountOperation(accountName, accountId, time);
        break;
      case MAILBOX_CREATED:
        mBackupOperationQueue.get().enqueueCreateMailboxOperation(accountName, accountId, time);
        break;
      case MAILBOX_DELETED:
        mBackupOperationQueue.get().enqueueDeleteMailboxOperation(accountName, accountId, time);
        break;
      case ITEM_SCAN:
        mBackupOperationQueue.get().enqueueItemScanOperation(
          accountName,
          accountId,
          set == null ? Collections.<BackupItemId>emptySet() : set,
          time
        );
        break;
      default:
        // BLOB_MOVED needs a volume and comes through the other form; SKIP queues nothing.
        break;
    }
  }

  /**
   * Queues an operation on one item; for BLOB_MOVED, volumeId is the volume that now holds it.
   */
  public void handleOperation(
    BackupOperation operation,
    String accountName,
    String accountId,
    long mailboxId,
    String volumeId,
    BackupItemId itemId
  )
  {
    if (operation != BackupOperation.BLOB_MOVED)
    {
      handleOperation(operation, accountName, accountId, mailboxId, Collections.singleton(itemId));
      return;
    }
    if (!mIsRunning.get() || mDisabledMailboxes.contains(mailboxId))
    {
      return;
    }
    mBackupOperationQueue.get().enqueueBlobMovedOperation(
      accountName,
      accountId,
      itemId,
      volumeId,
      System.currentTimeMillis(),
      new ContainerImpl()
    );
  }

  @Override
  public void mailboxAvailable(Mailbox mbox)
  {
  }

  @Override
  public void mailboxLoaded(Mailbox mbox)
  {
  }

  @Override
  public void mailboxCreated(Mailbox mbox)
  {
    handleOperation(BackupOperation.MAILBOX_CREATED, mbox.getAccount().getName(), mbox.getAccountId(), mbox.getId(), null);
  }

  /**
   * Only the account id is known here; the name is looked up and falls back to the id once the
   * account is gone.
   */
  @Override
  public void mailboxDeleted(String accountId)
  {
    if (!mIsRunning.get())
    {
      return;
    }
    Account account = mProvisioning.getAccountById(accountId);
    String accountName = account == null ? accountId : account.getName();
    mBackupOperationQueue.get().enqueueDeleteMailboxOperation(accountName, accountId, System.currentTimeMillis());
  }
}
