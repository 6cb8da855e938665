/*
 * Error that records, as named details, the account and the path under which a backup could not be
 * found.
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

public class UnableToFindAccountInPathError extends ZxError {

  public UnableToFindAccountInPathError(String account, String path) {
    super(ErrorCodes.UNABLE_TO_FIND_BACKUP_IN_PATH);
    setDetail("account", account);
    setDetail("path", path);
  }

}
