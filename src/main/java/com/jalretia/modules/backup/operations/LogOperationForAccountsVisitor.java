/*
 * Writes one info line for each account visited, giving the operation's name and id and the
 * account. It neither reads contents nor changes anything.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;

/**
 * Logs, for each account visited, that the operation is working on it.
 */
public class LogOperationForAccountsVisitor extends BackupAccountVisitor
{
  private final OperationInfo mOperationInfo;

  public LogOperationForAccountsVisitor(OperationInfo operationInfo)
  {
    mOperationInfo = operationInfo;
  }

  @Override
  protected void _visit(BackupAccount account, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
  {
    // The account name comes from the account's metadata; when the metadata has no name, the
    // account id is logged instead.
    ZELog.backup.info(
      mOperationInfo.getName() + " " + mOperationInfo.getId() + ": account "
        + ZEUtils.getAccountNameFromMetadata(account.getMetadata()).optValue(account.getId().getAccountId().getId())
    );
  }
}
