/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchItemException extends ZimbraException {
  public NoSuchItemException(String message) {
    super(message);
  }

  public NoSuchItemException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchItemException(Throwable cause) {
    super(cause);
  }
}
