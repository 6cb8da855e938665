/*
 * Error with no arguments that carries only the READING_SERVER_BACKUP_ERROR code.
 */
package com.jalretia.lib.Error;

public class ReadingServerBakupError extends ZxError
{
  public ReadingServerBakupError()
  {
    super( ErrorCodes.READING_SERVER_BACKUP_ERROR );
  }
}
