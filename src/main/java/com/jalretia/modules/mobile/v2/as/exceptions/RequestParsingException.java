package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * The query or headers of an ActiveSync HTTP request cannot be read.
 */
public class RequestParsingException extends Exception
{
  public RequestParsingException(String message)
  {
    super(message);
  }

  public RequestParsingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
