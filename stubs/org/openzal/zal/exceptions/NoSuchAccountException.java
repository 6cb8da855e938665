/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchAccountException extends ZimbraException {
  public NoSuchAccountException(String message) {
    super(message);
  }

  public NoSuchAccountException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchAccountException(Throwable cause) {
    super(cause);
  }
}
