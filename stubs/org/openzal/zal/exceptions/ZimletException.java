/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class ZimletException extends ZimbraException {
  public ZimletException(String message) {
    super(message);
  }

  public ZimletException(String message, Throwable cause) {
    super(message, cause);
  }

  public ZimletException(Throwable cause) {
    super(cause);
  }
}
