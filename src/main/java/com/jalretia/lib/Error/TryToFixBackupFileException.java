/*
 * Wraps a CorruptedBackupFileException as a try-fix error. The code is mapped from the wrapped
 * error's code. The wrapped error's file and account are copied as details, and the wrapped error
 * is set as the cause.
 */
package com.jalretia.lib.Error;

public class TryToFixBackupFileException extends ZxError
{
  public TryToFixBackupFileException( CorruptedBackupFileException error )
  {
    super( getErrorCode( error ) );
    setDetail( "file", error.getFile() );
    setDetail( "account", error.getAccount() );
    initCause( error );
  }

  /**
   * Static because it runs inside the super call, before the instance exists.
   * BACKUP_FILE_DOES_NOT_EXIST maps to BACKUP_FILE_DOES_NOT_EXIST_TRY_FIX, CORRUPTED_BACKUP_FILE
   * maps to CORRUPTED_BACKUP_FILE_TRY_FIX, and any other code yields UNKNOWN_ERROR.
   */
  private static ErrorCode getErrorCode(CorruptedBackupFileException error)
  {
    try
    {
      throw error;
    }
    catch( CorruptedBackupFileException zxError )
    {
      if(ErrorCodes.BACKUP_FILE_DOES_NOT_EXIST.equals(zxError.getCode())) {
        return ErrorCodes.BACKUP_FILE_DOES_NOT_EXIST_TRY_FIX;
      }
      else if(ErrorCodes.CORRUPTED_BACKUP_FILE.equals(zxError.getCode())) {
        return ErrorCodes.CORRUPTED_BACKUP_FILE_TRY_FIX;
      }
      else {
        return ErrorCodes.UNKNOWN_ERROR;
      }
    }
  }
}
