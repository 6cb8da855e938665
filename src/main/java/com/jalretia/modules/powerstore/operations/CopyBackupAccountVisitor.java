/*
 * Copies one account's backup to the destination host. The account entry goes first through a
 * private CopyBackupVisitor built from the constructor arguments. Then the account's items in the
 * backup store are visited on several threads with the supplied item visitor, taken from all
 * backup dates and filtered by the sequence map for the backup stage. Errors gathered by the
 * shared exception receiver are turned into a blocking failure at the end of each account visit.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Mailbox;
import org.openzal.zal.ZimbraId;

class CopyBackupAccountVisitor extends BackupAccountVisitor
{
  private final CopyBackupItemVisitor             mCopyItemVisitor;
  private final MostRecentDateSelector            mMostRecentDateSelector;
  /**
   * Built once for the backup stage, so every account visit reuses the same filter over the
   * sequence map.
   */
  private final FilterBySequence                  mFilterSequence;
  private       CopyBackupVisitor                    mItemVisitor;
  /**
   * Passed unchanged to visitMultiItems as the number of threads used for items.
   */
  private final int                               mThreadsCount;
  /**
   * Handles the account entry itself, separately from the injected item visitors, but reports
   * through the same exception receiver and digest map it was given.
   */
  private       CopyBackupVisitor                    accountVisitor;
  private       FeedbackProviderImpl              mFeedbackProvider;
  private       MailboxMoveExceptionReceiver      mExceptionReceiver;
  private       BackupStoreAccessor               mBackupStore;

  public CopyBackupAccountVisitor(ZxLinkStreamProvider zxLinkStreamProvider,
                                  StoreAccessorProvider storeAccessorProvider,
                                  String destinationHost,
                                  Mailbox mailbox,
                                  MailboxMoveStatistics statistics,
                                  GenericOperationStopper operationStopper,
                                  boolean checkDigest,
                                  boolean overwrite,
                                  FeedbackProviderImpl feedbackProvider,
                                  MailboxMoveExceptionReceiver exceptionReceiver,
                                  ConcurrentHashMap<String, String> digests,
                                  BackupStoreAccessor backupAccessor,
                                  CopyBackupItemVisitor copyBackItemVisitor,
                                  CopyBackupVisitor itemVisitor,
                                  SequenceMap sequenceMap,
                                  int threadsCount)
  {
    mItemVisitor = itemVisitor;
    mThreadsCount = threadsCount;
    // Created here from the same arguments rather than injected, so account-level copying does not
    // share an instance with the per-item visitor.
    accountVisitor = new CopyBackupVisitor(zxLinkStreamProvider,
        storeAccessorProvider,
        destinationHost,
        mailbox,
        statistics,
        operationStopper,
        checkDigest,
        overwrite,
        digests,
        backupAccessor,
        exceptionReceiver);
    mFeedbackProvider = feedbackProvider;
    mBackupStore = backupAccessor;
    mExceptionReceiver = exceptionReceiver;
    mMostRecentDateSelector = new MostRecentDateSelector();
    mCopyItemVisitor = copyBackItemVisitor;
    mFilterSequence = new FilterBySequence(MailboxMoveOperation.Stage.backup, sequenceMap);
  }


  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
      throws Exception
  {
    // The account entry is copied first, on the calling thread; CopyBackupVisitor's own visit ends
    // by checking the receiver, so it may throw before any item is touched.
    accountVisitor.visit(entry, contentAccessorFactory, readInfo);
    try {
      // Items use AllDatesSelector, so every backup date is a candidate and only the sequence
      // filter narrows what gets copied.
      mBackupStore.visitMultiItems(mCopyItemVisitor,
          mExceptionReceiver,
          new AllDatesSelector(),
          mFilterSequence,
          new ZimbraId(mItemVisitor.mMailbox.getAccountId()),
          mThreadsCount);
    } finally {
      // In finally so that blocking errors recorded by item threads are raised even when
      // visitMultiItems itself throws; an exception thrown here replaces the one already in
      // flight.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
  }
}
