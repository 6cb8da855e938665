/*
 * Stand-in for the host mail server's ZAL layer: NoSuchBlobException, no blob of that id.
 */
package org.openzal.zal.exceptions;

public class NoSuchBlobException extends ZimbraException
{
  public NoSuchBlobException(String message)
  {
    super(message);
  }

  public NoSuchBlobException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
