/*
 * Blocking error tied to an operation that could not scan an account, naming the account.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToScanAccountError extends OperationBlockingError {
   public UnableToScanAccountError(ZEOperation op, String account){
      super(op, ErrorCodes.UNABLE_TO_SCAN_ACCOUNT);
      setDetail("account", account);
   }
}
