package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * An ActiveSync HTTP request misses what every request must carry (credentials, command, device).
 */
public class InvalidRequestException extends Exception
{
  public InvalidRequestException(String message)
  {
    super(message);
  }
}
