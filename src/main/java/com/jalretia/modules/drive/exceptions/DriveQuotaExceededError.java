package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;
import org.openzal.zal.Account;

/**
 * The content does not fit in the quota of the account.
 */
public class DriveQuotaExceededError extends DriveError {

  public DriveQuotaExceededError(Account account) {
    super(SeverityLevel.WARNING, DriveErrorCodes.DRIVE_QUOTA_EXCEEDED);
    setDetail("account", account.getName());
  }
}
