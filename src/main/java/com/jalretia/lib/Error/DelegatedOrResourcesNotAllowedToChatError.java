package com.jalretia.lib.Error;

/**
 * Delegated and resource accounts may not use chat.
 */
public class DelegatedOrResourcesNotAllowedToChatError extends ZxError
{
  public DelegatedOrResourcesNotAllowedToChatError()
  {
    super(ErrorCodes.USER_CANNOT_PERFORM_ACTION);
  }
}
