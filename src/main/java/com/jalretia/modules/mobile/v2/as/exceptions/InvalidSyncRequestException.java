package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * A value of an item sent in a Sync request is out of the range the protocol allows.
 */
public class InvalidSyncRequestException extends RuntimeException
{
  public InvalidSyncRequestException(String message)
  {
    super(message);
  }
}
