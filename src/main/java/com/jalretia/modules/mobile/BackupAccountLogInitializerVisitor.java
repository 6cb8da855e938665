package com.jalretia.modules.mobile;

import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;

/**
 * Head of a chain of account visitors: the log lines written while the rest of the chain visits
 * an account carry that account.
 */
public class BackupAccountLogInitializerVisitor extends BackupAccountVisitor
{
  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
  {
  }

  @Override
  public void visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    CurrentZeLogContext.begin().setAccountName(entry.getId().getAccountId().toString()).freeze();
    try
    {
      super.visit(entry, contentAccessorFactory, readInfo);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
