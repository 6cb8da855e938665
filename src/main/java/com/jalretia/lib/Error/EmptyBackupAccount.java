/*
 * Error for an empty backup account; it keeps the account id as a field for callers and its id
 * string as the account detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraId;

public class EmptyBackupAccount  extends ZxError {

  private final ZimbraId mAccountId;

  public ZimbraId getAccountId() {
    return mAccountId;
  }

  public EmptyBackupAccount(ZimbraId accountId) {
    super(ErrorCodes.EMPTY_BACKUP_ACCOUNT);
    mAccountId = accountId;
    setDetail("account", accountId.getId());
  }
}
