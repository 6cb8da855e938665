/*
 * Blocking error for the given operation with the EXCEEDING_USER_QUOTA code. It records the
 * account name and the account's mail quota as details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;

public class BlockingQuotaException extends OperationBlockingError
{
  public BlockingQuotaException(ZEOperation operation, Account account)
  {
    super(operation, ErrorCodes.EXCEEDING_USER_QUOTA);
    this.setDetail("account", account.getName());
    // The quota attribute, in bytes, is divided by 1024 twice with integer division. A missing
    // attribute gives 0. For example, 5368709120 becomes 5120 and 1500000 becomes 1.
    this.setDetail(
        "size",
        account.getLongAttr(ProvisioningImp.A_zimbraMailQuota, 0L) / 1024L / 1024L
    );
  }
}
