/*
 * Checks one backup account at a time on the destination store. It records the account as the last
 * one visited in the statistics. It then primes the shared item visitor with the account's deleted
 * state and a cleared cache, and walks every item of that account across all dates with no filter.
 * After the items, it checks the account metadata. A failure goes to the exception receiver and,
 * when fixing is enabled, starts a second pass over the account by its ID with the account-only
 * visitor. The CoS and domain lists gathered by the metadata checker are exposed as copies.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.CoherencyCheckStatistics;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CoherencyCheckAccountVisitor extends BackupAccountVisitor
{
  private final BackupStoreReadOnlyAccessor    mDestinationAccessor;
  private final CoherencyCheckExceptionReceiver   mExceptionReceiver;
  private final CoherencyCheckItemVisitor         mItemVisitor;
  private final CoherencyCheckMetadataAccount mCheckMetadata;
  private final CoherencyCheckStatistics mStatistics;
  private final boolean mTryFix;
  private final Set<String> mAccountIds;
  private final CoherencyCheckAccountOnlyVisitor mAccountOnlyVisitor;
  private final DateSelector mAllDatesSelector;

  public CoherencyCheckAccountVisitor(
    BackupStoreReadOnlyAccessor destinationAccessor,
    CoherencyCheckExceptionReceiver exceptionReceiver,
    CoherencyCheckItemVisitor itemVisitor,
    CoherencyCheckMetadataAccount checkMetadata,
    CoherencyCheckStatistics statistics, boolean tryFix,
    Set<String> accountIds
  )
  {
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mItemVisitor = itemVisitor;
    mCheckMetadata = checkMetadata;
    mStatistics = statistics;
    mTryFix = tryFix;
    mAccountIds = accountIds;
    // The account-only visitor gets the same accessor, receiver, metadata checker and account IDs,
    // so its fix pass reports into the same receiver as the main walk.
    mAccountOnlyVisitor = new CoherencyCheckAccountOnlyVisitor(destinationAccessor, exceptionReceiver, checkMetadata, accountIds);
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  protected void _visit(
    BackupAccount entry,
    ContentAccessorFactory contentAccessorFactory,
    ReadInfo readInfo
  ) throws Exception
  {
    mStatistics.setLastAccount(entry.getId().getAccountId().getId());

    // The same item visitor instance serves every account, so its deleted flag and cache are set
    // before each item walk; otherwise values from the previous account would carry over.
    mItemVisitor.setAccountDeleted(entry.isDeletedMostRecentInSelectedState());
    mItemVisitor.resetCache();

    mDestinationAccessor.visitItems(mItemVisitor, mExceptionReceiver, mAllDatesSelector, new FilterPassAll<>(), entry.getId().getAccountId());

    try
    {
      mCheckMetadata.checkMetadata(entry);
    }
    catch(Throwable t)
    {
      // The failure is recorded before any fix pass, so it is reported even when a fix follows.
      mExceptionReceiver.continueAfterException(t);

      if(mTryFix)
      {
        // The visitor handed to the walk is the value returned by resetStep on the account-only
        // visitor.
        mDestinationAccessor.visitAccountById(mAccountOnlyVisitor.resetStep(), mExceptionReceiver, mAllDatesSelector, entry.getId().getAccountId());
      }
    }
  }

  public List<String> getCosList()
  {
    // A new list is returned each call, so callers can change it without touching the checker's
    // own list.
    return new ArrayList<>(mCheckMetadata.getCosList());
  }

  public List<String> getDomainList()
  {
    return new ArrayList<>(mCheckMetadata.getDomainList());
  }
}
