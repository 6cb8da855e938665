/*
 * Operation-blocking error tied to the given ZEOperation; it stores the account name under the
 * "account" detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class RestoringAccountError extends OperationBlockingError
{
  public RestoringAccountError(ZEOperation operation, String account)
  {
    super( operation, ErrorCodes.RESTORING_ACCOUNT_EXCEPTION );
    setDetail( "account", account );
  }
}
