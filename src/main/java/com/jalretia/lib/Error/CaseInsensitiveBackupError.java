package com.jalretia.lib.Error;

/**
 * There was an issue with case insensitivity.
 */
public class CaseInsensitiveBackupError extends OperationBlockingError
{
  public CaseInsensitiveBackupError(String path)
  {
    super(ErrorCodes.CASE_INSENSITIVE);
    setDetail("path", path);
  }

  /**
   * Built from an exception. No path detail is set here.
   */
  public CaseInsensitiveBackupError(Exception exception)
  {
    super(exception);
  }
}
