/*
 * Stand-in for the host mail server's ZAL layer: UnableToObtainDBConnectionException, no database connection could be had.
 */
package org.openzal.zal.exceptions;

public class UnableToObtainDBConnectionException extends ZimbraException
{
  public UnableToObtainDBConnectionException(String message)
  {
    super(message);
  }

  public UnableToObtainDBConnectionException(Throwable cause)
  {
    super(cause);
  }
}
