/*
 * Builds the two visitors a scan walks accounts with. The deleted-account visitor asks the
 * destination store to delete each entry that is not already flagged deleted, and waits for that
 * delete. The live-account visitor is an AccountScanVisitor built from the given accessors,
 * stopper, feedback, statistics, exception receiver and flags.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.utils.ExceptionReceiver;

/**
 * Builds the visitors a scan runs over the accounts: one that marks deleted in the backup the
 * accounts gone from the server, one that copies the changes of each live account into the backup.
 */
public class ScanVisitorFactory
{
  public BackupAccountVisitor buildDeletedAccountVisitor(final BackupStoreAccessor destinationAccessor)
  {
    return new BackupAccountVisitor()
    {
      @Override
      protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
      {
        // An entry already flagged deleted is left as it is. Only live entries reach the store's
        // delete.
        if (!entry.isDeleted())
        {
          // syncAndGet waits for the delete, so the next entry is visited only after this one is
          // done, and a failure is thrown from this visit.
          destinationAccessor.delete(entry.getId()).syncAndGet();
        }
      }
    };
  }

  public BackupAccountVisitor buildZimbraAccountScanVisitor(
    BackupStoreAccessor destinationAccessor,
    BackupStoreReadOnlyAccessor zimbraAccessor,
    GenericOperationStopper operationStopper,
    FeedbackProviderImpl feedbackProvider,
    ScanStatistics scanStatistics,
    OperationInfo operationInfo,
    ExceptionReceiver exceptionReceiver,
    boolean deep,
    boolean bloblessMode
  )
  {
    return new AccountScanVisitor(
      destinationAccessor,
      zimbraAccessor,
      operationStopper,
      feedbackProvider,
      scanStatistics,
      exceptionReceiver,
      deep,
      bloblessMode
    );
  }
}
