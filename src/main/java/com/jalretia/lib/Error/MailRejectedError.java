/*
 * Critical, operation-blocking error with the MAIL_REJECTED code that records the rejected item's
 * id under "id".
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

import org.openzal.zal.Item;

public class MailRejectedError extends OperationBlockingError {

  public MailRejectedError(ZEOperation op, Item item) {
    super(op, ErrorCodes.MAIL_REJECTED);
    setDetail("id", item.getId());
  }
}
