package com.jalretia.modules.backup.operations;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.modules.backup.v2.BackupAccount;

import java.util.Set;

import org.openzal.zal.lib.Filter;

/**
 * Builds the filter of the accounts an operation visits: those whose id is in the list, or all of
 * them when the list is null or empty.
 */
public class AccountFilterFactory
{
  public Filter<BackupAccount> getFilter(final Set<String> accountIds)
  {
    if (accountIds == null || accountIds.isEmpty())
    {
      return new FilterPassAll<>();
    }
    return new Filter<BackupAccount>()
    {
      private Filter<BackupAccount> mChildFilter = new FilterPassAll<>();

      @Override
      public boolean filterOut(BackupAccount account)
      {
        return !accountIds.contains(account.getId().getAccountId().getId()) || mChildFilter.filterOut(account);
      }

      @Override
      public void setChildFilter(Filter<BackupAccount> filter)
      {
        mChildFilter = filter;
      }
    };
  }
}
