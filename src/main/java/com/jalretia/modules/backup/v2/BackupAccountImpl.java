/*
 * Account read from a store: the ZimbraId and String constructors wrap the account id in a
 * BackupAccountItemId and use MostRecentDateSelector.sInstance, while the three-argument one takes
 * any id and selector.
 */
package com.jalretia.modules.backup.v2;

import org.openzal.zal.ZimbraId;

public class BackupAccountImpl extends AbstractBackupObject implements BackupAccount
{
  public BackupAccountImpl(ZimbraId accountId, Metadata metadata)
  {
    this(new BackupAccountItemId(accountId), metadata, MostRecentDateSelector.sInstance);
  }

  public BackupAccountImpl(String accountId, Metadata metadata)
  {
    this(new ZimbraId(accountId), metadata);
  }

  public BackupAccountImpl(BackupItemId id, Metadata metadata, DateSelector dateSelector)
  {
    super(id, metadata, dateSelector);
  }
}
