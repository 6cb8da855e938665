/*
 * Brings the backup's copy of one account up to date with the live account. _visit reads the
 * backup account through readBackupAccount and picks a full or an incremental item pass, handing
 * each live item to an ItemScanVisitor. It then removes from the backup what the live side lost,
 * either from the mail store's list of deletions or through deleteItemsNotIn. writeAccount runs
 * after the item pass returns, so new sequences are stored only once the items are in;
 * writeAccountStatistics then records what the item visitor wrote.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountImpl;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.ScanAccountStatistics;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.openzal.zal.ZimbraId;

/**
 * Copies into the backup what changed in one live account since the sequences the backup keeps
 * for it (everything on the first or a deep scan): its items and their contents, the items
 * deleted since, then the account itself with its new sequences (an account new to the backup
 * goes in first, as the store keeps items under their account).
 */
public class AccountScanVisitor extends BackupAccountVisitor
{
  /**
   * The backup being written; every backup read and every write in this class goes through it.
   */
  private final BackupStoreAccessor         mDestinationAccessor;
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  private final OperationStopper            mOperationStopper;
  private final FeedbackProviderImpl        mFeedbackProvider;
  private final ScanStatistics              mScanStatistics;
  private final ExceptionReceiver           mExceptionReceiver;
  private final boolean                     mDeep;
  /**
   * Passed on to each ItemScanVisitor; when true, item contents are not copied.
   */
  private final boolean                     mBloblessMode;

  public AccountScanVisitor(
    BackupStoreAccessor destinationAccessor,
    BackupStoreReadOnlyAccessor zimbraAccessor,
    OperationStopper operationStopper,
    FeedbackProviderImpl feedbackProvider,
    ScanStatistics scanStatistics,
    ExceptionReceiver exceptionReceiver,
    boolean deep,
    boolean bloblessMode
  )
  {
    mDestinationAccessor = destinationAccessor;
    mZimbraAccessor = zimbraAccessor;
    mOperationStopper = operationStopper;
    mFeedbackProvider = feedbackProvider;
    mScanStatistics = scanStatistics;
    mExceptionReceiver = exceptionReceiver;
    mDeep = deep;
    mBloblessMode = bloblessMode;
  }

  /**
   * The account as the backup keeps it, every state; no state when it is not there.
   */
  private Metadata readBackupAccount(ZimbraId accountId)
  {
    // The AtomicReference lets the anonymous visitor hand its result back. It stays null when the
    // account is not found, since that case is ignored by the visit.
    final AtomicReference<Metadata> backupMetadata = new AtomicReference<>();
    mDestinationAccessor.visitAccountByIdIgnoreNotFound(
      new BackupAccountVisitor()
      {
        @Override
        protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
        {
          backupMetadata.set(entry.getMetadata());
        }
      },
      mExceptionReceiver,
      new AllDatesSelector(),
      accountId
    );
    return backupMetadata.get();
  }

  @Override
  protected void _visit(BackupAccount zimbraAccount, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    mOperationStopper.checkIfOperationIsStopping();
    final ZimbraId accountId = zimbraAccount.getId().getAccountId();
    mScanStatistics.incrementCheckedAccounts();
    Optional<String> accountName = ZEUtils.getAccountNameFromMetadata(zimbraAccount.getMetadata());
    mScanStatistics.setLastAccount(accountName.optValue(accountId.getId()));

    Metadata backupMetadata = readBackupAccount(accountId);
    // An account whose metadata has no states counts as absent, the same as one the backup lacks.
    boolean inBackup = backupMetadata != null && !backupMetadata.getStates().isEmpty();
    SequenceMap sinceSequences = inBackup ? backupMetadata.getSequenceMap() : new SequenceMap();
    // Example: an account in the backup with stored sequences and mDeep false gets an incremental
    // pass. A deep request, an absent account or an empty sequence map each force a visit of every
    // item.
    boolean fullScan = mDeep || !inBackup || sinceSequences.isEmpty();

    if (!inBackup)
    {
      // the store keeps items under their account, so a new account goes in before its items,
      // without sequences until all of them are copied
      Metadata unsequenced = zimbraAccount.getMetadata().clone();
      // With empty sequences, a scan that ends early leaves the next scan finding none, so that
      // scan runs a full pass.
      unsequenced.setSequenceMap(new SequenceMap().getRawMap());
      // backupMetadata is null here, so writeAccount gets inBackup false and never reads it.
      writeAccount(new BackupAccountImpl(zimbraAccount.getId(), unsequenced, new AllDatesSelector()), backupMetadata, false);
    }
    ItemScanVisitor itemVisitor = new ItemScanVisitor(
      mDestinationAccessor,
      mOperationStopper,
      mScanStatistics,
      mExceptionReceiver,
      mBloblessMode
    );
    if (fullScan)
    {
      // A full pass visits every live item, so the visitor's visited set is the complete list of
      // live ids.
      mZimbraAccessor.visitItems(itemVisitor, mExceptionReceiver, new MostRecentDateSelector(), new FilterPassAll<BackupItem>(), accountId);
      // An account just added has nothing in the backup to remove, so the deletion pass is
      // skipped.
      if (inBackup)
      {
        deleteItemsNotIn(accountId, itemVisitor.getVisitedItems());
      }
    }
    else
    {
      mZimbraAccessor.visitModifiedItems(itemVisitor, mExceptionReceiver, new MostRecentDateSelector(), new FilterPassAll<BackupItem>(), accountId, sinceSequences);
      // When the mail store cannot list the deletions since these sequences, the fallback visits
      // every live item and treats any backup item not among them as deleted.
      if (mZimbraAccessor.canIterateDeletedItems(accountId, sinceSequences, mExceptionReceiver))
      {
        Iterator<BackupItemId> deletedItems = mZimbraAccessor.iterateDeletedItemsSince(accountId, sinceSequences, mExceptionReceiver);
        while (deletedItems.hasNext())
        {
          // Each delete is waited for before the next one starts.
          mDestinationAccessor.delete(deletedItems.next()).syncAndGet();
        }
      }
      else
      {
        Set<BackupItemId> liveItems = new HashSet<>();
        // This second visitor is needed because the first one saw only the modified items. It also
        // copies any changed item it meets.
        ItemScanVisitor allItemsVisitor = new ItemScanVisitor(
          mDestinationAccessor,
          mOperationStopper,
          mScanStatistics,
          mExceptionReceiver,
          mBloblessMode
        );
        mZimbraAccessor.visitItems(allItemsVisitor, mExceptionReceiver, new MostRecentDateSelector(), new FilterPassAll<BackupItem>(), accountId);
        liveItems.addAll(allItemsVisitor.getVisitedItems());
        deleteItemsNotIn(accountId, liveItems);
      }
    }

    if (inBackup)
    {
      writeAccount(zimbraAccount, backupMetadata, true);
    }
    else
    {
      // The account was written without sequences above, so it is read again. writeAccount then
      // compares against what was just written, and with equal content only the new sequences are
      // stored.
      writeAccount(zimbraAccount, readBackupAccount(accountId), true);
    }
    writeAccountStatistics(accountId, itemVisitor);
    mFeedbackProvider.update();
  }

  /**
   * Marks deleted the items of the backup the server no longer has.
   */
  private void deleteItemsNotIn(ZimbraId accountId, final Set<BackupItemId> liveItems) throws Exception
  {
    // Ids are gathered during the visit and deleted after it, so the backup is not changed while
    // it is being walked.
    final Set<BackupItemId> gone = Collections.synchronizedSet(new HashSet<BackupItemId>());
    mDestinationAccessor.visitItemsSkipDeleted(
      new BackupItemVisitor()
      {
        @Override
        protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
        {
          // The isDeleted check keeps items already marked deleted out of the list, alongside the
          // skip the visit itself asks for.
          if (!liveItems.contains(entry.getId()) && !entry.isDeleted())
          {
            gone.add(entry.getId());
          }
        }
      },
      mExceptionReceiver,
      new MostRecentDateSelector(),
      new FilterPassAll<BackupItem>(),
      accountId
    );
    for (BackupItemId itemId : gone)
    {
      // The stop check sits inside the loop because an account can have many items to remove.
      mOperationStopper.checkIfOperationIsStopping();
      mDestinationAccessor.delete(itemId).syncAndGet();
    }
  }

  /**
   * A new state goes in when the account changed (or was deleted in the backup); otherwise only
   * its sequences move forward.
   */
  private void writeAccount(BackupAccount zimbraAccount, Metadata backupMetadata, boolean inBackup) throws Exception
  {
    // Only the newest live state, the last one in the list, is compared. An account with no states
    // is not written at all.
    List<MetadataState> newStates = zimbraAccount.getMetadata().getStates();
    if (newStates.isEmpty())
    {
      return;
    }
    MetadataState newState = newStates.get(newStates.size() - 1);
    if (inBackup)
    {
      List<MetadataState> states = backupMetadata.getStates();
      MetadataState lastState = states.get(states.size() - 1);
      // If the backup's last state is a deletion, a new state is written even when the content
      // matches, so the account shows as present again.
      if (!lastState.isDeleted() && lastState.contentEquals(newState))
      {
        SequenceMap newSequences = zimbraAccount.getMetadata().getSequenceMap();
        // Equal content with equal sequences writes nothing. Differing sequences rewrite the
        // backup's own metadata and keep its states as they are.
        if (!newSequences.equals(backupMetadata.getSequenceMap()))
        {
          Metadata updated = backupMetadata.clone();
          updated.setSequenceMap(newSequences.getRawMap());
          mDestinationAccessor.overwriteBackupAccount(
            new BackupAccountImpl(zimbraAccount.getId(), updated, new AllDatesSelector())
          ).syncAndGet();
        }
        return;
      }
    }
    // Reached when the account is new, its backup state is a deletion, or its content changed.
    mDestinationAccessor.writeBackupAccount(zimbraAccount).syncAndGet();
  }

  private void writeAccountStatistics(ZimbraId accountId, ItemScanVisitor itemVisitor)
  {
    // Stores that cannot hold statistics get none, and no error is raised.
    if (!mDestinationAccessor.canWriteStatistics())
    {
      return;
    }
    try
    {
      // Stores that can write statistics but not read them start from an empty record each time.
      ScanAccountStatistics statistics = mDestinationAccessor.canReadAccountScanStatistics()
        ? mDestinationAccessor.readAccountScanStatistics(accountId)
        : new ScanAccountStatistics();
      statistics.addScan(
        System.currentTimeMillis(),
        itemVisitor.getWrittenItems(),
        itemVisitor.getWrittenContents(),
        itemVisitor.getWrittenSize()
      );
      mDestinationAccessor.writeAccountScanStatistics(accountId, statistics).syncAndGet();
    }
    catch (Exception e)
    {
      // A failure here goes to the receiver and does not end this account's visit; the items and
      // the account are already written by this point.
      mExceptionReceiver.continueAfterException(e);
    }
  }
}
