/*
 * Keeps backup accounts whose account id is in a given set and passes them to the child filter;
 * all other accounts are excluded.
 */
package com.jalretia.lib.filters;

import com.jalretia.modules.backup.v2.BackupAccount;

import java.util.Set;

import org.openzal.zal.lib.Filter;

public class FilterAccountsInList implements Filter<BackupAccount> {

  private final Set<String> mAccountList;
  private Filter<BackupAccount> mChildFilter;

  public FilterAccountsInList(Set<String> accountList) {
    mAccountList = accountList;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo) {
    // The lookup uses the account id string, not the account name, so the set must hold ids.
    if (mAccountList.contains(itemInfo.getId().getAccountId().getId())) {
      return mChildFilter.filterOut(itemInfo);
    }
    return true;

  }

  @Override
  public void setChildFilter(Filter<BackupAccount> filter) {
    mChildFilter = filter;
  }
}
