/*
 * Account configuration error for a mailbox whose account cannot be retrieved. The mailbox id is
 * stored under "mbox", with or without the operation that failed.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToRetrieveAccountForMailboxError extends AccountConfigError {
   public UnableToRetrieveAccountForMailboxError(int mbox) {
      super(ErrorCodes.UNABLE_TO_RETRIEVE_ACCOUNT_FOR_MAILBOX);
      setDetail("mbox", mbox);
   }

   /**
    * Same detail key as the other form, but the operation is also passed to the parent.
    */
   public UnableToRetrieveAccountForMailboxError(ZEOperation op, int id) {
      super(op, ErrorCodes.UNABLE_TO_RETRIEVE_ACCOUNT_FOR_MAILBOX);
      setDetail("mbox", id);
   }
}
