/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchServerException extends ZimbraException {
  public NoSuchServerException(String message) {
    super(message);
  }

  public NoSuchServerException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchServerException(Throwable cause) {
    super(cause);
  }
}
