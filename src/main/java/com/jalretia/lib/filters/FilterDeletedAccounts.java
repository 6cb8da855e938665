/*
 * Keeps only backup accounts that no longer exist in provisioning, passing them to the child
 * filter. An account that is still found live is excluded. Lookup errors are reported to the
 * ExceptionReceiver, and the account is then excluded.
 */
package com.jalretia.lib.filters;

import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterDeletedAccounts implements Filter<BackupAccount>
{
  private final Provisioning mProvisioning;
  private final ExceptionReceiver mExceptionReceiver;
  private final ScanStatistics mScanStatistics;
  private Filter<BackupAccount> mChildFilter;

  public FilterDeletedAccounts(
    Provisioning provisioning,
    ExceptionReceiver exceptionReceiver,
    ScanStatistics scanStatistics
  )
  {
    mProvisioning = provisioning;
    mExceptionReceiver = exceptionReceiver;
    mScanStatistics = scanStatistics;
    mChildFilter = new FilterPassAll<>();
  }
  @Override
  public boolean filterOut( BackupAccount itemInfo )
  {
    try
    {
      Account account = mProvisioning.getAccountById(itemInfo.getId().getAccountId().getId());
      // A live account means the backup entry is not a deleted account, so it is dropped.
      if(null != account)
      {
        return true;
      }
      return mChildFilter.filterOut( itemInfo );

    }
    catch (ZimbraException e)
    {
      // continueAfterException is called and execution then falls through to return true, so the
      // failing account is excluded.
      mExceptionReceiver.continueAfterException( e );
    }
    return true;
  }

  @Override
  public void setChildFilter( Filter<BackupAccount> chatItemFilter )
  {
    mChildFilter = chatItemFilter;
  }
}
