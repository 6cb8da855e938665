/*
 * Error raised for a locked-out account, carrying its id as the accountId detail.
 */
package com.jalretia.modules.auth.error;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

public class AccountLockedOutError extends ZxError
{
  public AccountLockedOutError(
      String accountId
  )
  {
    super(ErrorCodes.ACCOUNT_LOCKED_OUT);
    setDetail("accountId", accountId);
  }
}
