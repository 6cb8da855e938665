/*
 * Turns the account id list the provider reads from a backup path into an array. A VfsError from
 * that read passes to the caller.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.operations.externalbackup.BackupAccountIdProvider;

import java.util.List;

/**
 * The ids of the accounts a backup at a path holds.
 */
public class AccountListRetriever
{
  private final BackupAccountIdProvider mBackupAccountIdProvider;

  @Inject
  public AccountListRetriever(BackupAccountIdProvider backupAccountIdProvider)
  {
    mBackupAccountIdProvider = backupAccountIdProvider;
  }

  public String[] getAccountsByPath(String backupPath) throws VfsError
  {
    List<String> accounts = mBackupAccountIdProvider.getAccounts(backupPath);
    // An empty list gives an empty array.
    return accounts.toArray(new String[0]);
  }
}
