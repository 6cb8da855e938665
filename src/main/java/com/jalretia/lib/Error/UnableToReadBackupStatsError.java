/*
 * Error for backup statistics that cannot be read, recording the account under "account".
 */
package com.jalretia.lib.Error;

public class UnableToReadBackupStatsError extends ZxError {
   public UnableToReadBackupStatsError(String account) {
      super(ErrorCodes.UNABLE_TO_READ_BACKUP_STATS);
      this.setDetail("account", account);
   }

}
