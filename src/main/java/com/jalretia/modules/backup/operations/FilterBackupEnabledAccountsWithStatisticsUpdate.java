/*
 * Delegates every keep-or-skip decision for a backup account to the wrapped filter and adds only
 * the counting in the scan statistics. The child filter is attached to the wrapped filter as well,
 * so chaining works as it does with the plain filter.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.filters.FilterBackupEnabledAccounts;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.ScanStatistics;

import org.openzal.zal.lib.Filter;

/**
 * The accounts the backup is enabled for; those left out count as skipped by their COS.
 */
public class FilterBackupEnabledAccountsWithStatisticsUpdate implements Filter<BackupAccount>
{
  private final FilterBackupEnabledAccounts mFilter;
  private final ScanStatistics              mScanStatistics;

  public FilterBackupEnabledAccountsWithStatisticsUpdate(FilterBackupEnabledAccounts filter, ScanStatistics scanStatistics)
  {
    mFilter = filter;
    mScanStatistics = scanStatistics;
  }

  @Override
  public boolean filterOut(BackupAccount account)
  {
    // The counter rises once per rejecting call, so an account that is checked twice is counted
    // twice.
    boolean filterOut = mFilter.filterOut(account);
    if (filterOut)
    {
      mScanStatistics.incrementSkippedAccountsByCOS();
    }
    return filterOut;
  }

  @Override
  public void setChildFilter(Filter<BackupAccount> filter)
  {
    // The child filter is stored in the wrapped filter, not in this class.
    mFilter.setChildFilter(filter);
  }
}
