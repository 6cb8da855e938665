package com.jalretia.lib.Error;

/**
 * No changes requested error
 */
public class NoChangeSpecifiedError extends ZxError
{
  public NoChangeSpecifiedError()
  {
    // No details; the code alone signals a request with no changes.
    super(ErrorCodes.NO_CHANGES_SPECIFIED);
  }

}
