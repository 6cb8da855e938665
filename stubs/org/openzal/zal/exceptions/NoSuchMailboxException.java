/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchMailboxException extends ZimbraException {
  public NoSuchMailboxException(String message) {
    super(message);
  }

  public NoSuchMailboxException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchMailboxException(Throwable cause) {
    super(cause);
  }
}
