/*
 * Operation-stopping error for the operation with the given id, recording the supplied account
 * name as its "account" detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.OperationId;

public class AccountAlreadyExists extends OperationStoppedError
{
  public AccountAlreadyExists(OperationId id, String accountName)
  {
    super(id, ErrorCodes.ACCOUNT_ALREADY_EXISTS);
    this.setDetail("account", accountName);
  }
}
