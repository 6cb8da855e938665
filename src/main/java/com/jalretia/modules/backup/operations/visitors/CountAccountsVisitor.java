/*
 * For each account visited, adds one to the checked accounts of the coherency-check statistics and
 * stores the account's name as the last account.
 */
package com.jalretia.modules.backup.operations.visitors;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.CoherencyCheckStatistics;

/**
 * Counts the accounts visited, and keeps the name of the last one, in the statistics.
 */
public class CountAccountsVisitor extends AbstractVisitor<BackupAccount>
{
  private final CoherencyCheckStatistics mStatistics;

  public CountAccountsVisitor(CoherencyCheckStatistics statistics)
  {
    mStatistics = statistics;
  }

  @Override
  protected void _visit(BackupAccount account)
  {
    mStatistics.incrementCheckedAccounts();
    // The name comes from the account metadata; when the metadata has none, the account id is
    // stored instead.
    mStatistics.setLastAccount(
      ZEUtils.getAccountNameFromMetadata(account.getMetadata()).optValue(account.getId().getAccountId().getId())
    );
  }
}
