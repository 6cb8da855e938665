/*
 * Stand-in for the host mail server's ZAL layer: NoSuchMailboxException, no mailbox of that id or account.
 */
package org.openzal.zal.exceptions;

public class NoSuchMailboxException extends ZimbraException
{
  public NoSuchMailboxException(String message)
  {
    super(message);
  }

  public NoSuchMailboxException(Throwable cause)
  {
    super(cause);
  }
}
