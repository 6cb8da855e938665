package com.jalretia.modules.mobile.v2.engine.exceptions;

/**
 * A MIME message sent by a device could not be repaired before being stored or sent.
 */
public class MimeFixerException extends Exception
{
  public MimeFixerException(String message)
  {
    super(message);
  }

  public MimeFixerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
