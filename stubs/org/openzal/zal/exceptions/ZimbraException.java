/*
 * Stand-in for the host mail server's ZAL layer: ZimbraException, the base of the errors that the
 * host's calls throw. Unchecked, as the callers catch it without every call declaring it.
 */
package org.openzal.zal.exceptions;

public class ZimbraException extends RuntimeException
{
  public ZimbraException(String message)
  {
    super(message);
  }

  public ZimbraException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ZimbraException(Throwable cause)
  {
    super(cause);
  }
}
