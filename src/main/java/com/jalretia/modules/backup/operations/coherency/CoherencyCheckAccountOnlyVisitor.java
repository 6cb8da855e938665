/*
 * Checks each visited account's metadata and records the account ids that pass. On failure it
 * records the exception in the receiver and hands itself back to the store to visit the same
 * account again. mStep counts every visit, and once it goes past MAX_VISITS further visits only
 * log a warning, which bounds the retries. The counter is not cleared between accounts; resetStep
 * sets it to zero and returns the visitor so the call can be chained. The COS and domain lists are
 * read from the metadata checker.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CoherencyCheckAccountOnlyVisitor extends BackupAccountVisitor
{
  private static final int MAX_VISITS = 10;
  private final BackupStoreReadOnlyAccessor mDestinationAccessor;
  private final CoherencyCheckExceptionReceiver          mExceptionReceiver;
  private final CoherencyCheckMetadataAccount            mCheckMetadata;
  private final Set<String>                         mAccountIds;
  private final DateSelector                        mAllDatesSelector;
  private int mStep = 0;

  public CoherencyCheckAccountOnlyVisitor(final BackupStoreReadOnlyAccessor destinationAccessor,
      final CoherencyCheckExceptionReceiver exceptionReceiver,
      final CoherencyCheckMetadataAccount checkMetadata,
      final Set<String> accountIds)
  {

    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mCheckMetadata = checkMetadata;
    mAccountIds = accountIds;
    mAllDatesSelector = new AllDatesSelector();
  }
  @Override
  protected void _visit(final BackupAccount entry, final ContentAccessorFactory contentAccessorFactory, final ReadInfo readInfo) throws Exception
  {
    // The count includes the first visit: with MAX_VISITS at 10, calls 1 to 10 run the check, and
    // the 11th makes mStep 11 and only logs.
    mStep ++;
    if(mStep > MAX_VISITS)
    {
      ZELog.backup.warn("Cannot fix backup account " + entry.getId().toString());
      return;
    }
    try
    {
      mCheckMetadata.checkMetadata(entry);
      // The id is added only after checkMetadata returns without throwing, so accounts that fail
      // are never recorded.
      mAccountIds.add(entry.getMetadata().getId().getAccountId().toString());
    }
    catch (Throwable e)
    {
      mExceptionReceiver.continueAfterException(e);
      // The store receives this same visitor, so the retry goes through the step counter and a
      // failure again records and re-visits, until the limit stops it.
      mDestinationAccessor.visitAccountById(this, mExceptionReceiver, mAllDatesSelector, entry.getId().getAccountId());
    }
  }

  public List<String> getCosList()
  {
    // A new list is returned, so callers cannot change the checker's collection.
    return new ArrayList<String>(mCheckMetadata.getCosList());
  }

  public List<String> getDomainList()
  {
    return new ArrayList<String>(mCheckMetadata.getDomainList());
  }

  public BackupAccountVisitor resetStep()
  {
    mStep = 0;
    return this;
  }
}
