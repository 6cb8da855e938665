/*
 * Error with the fixed BACKUP_NOT_INITIALIZED code and no details.
 */
package com.jalretia.lib.Error;

public class BackupNotInitializedHandlerError extends ZxError
{

  public BackupNotInitializedHandlerError()
  {
    super(ErrorCodes.BACKUP_NOT_INITIALIZED);
  }

}
