/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchGroupException extends ZimbraException {
  public NoSuchGroupException(String message) {
    super(message);
  }

  public NoSuchGroupException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchGroupException(Throwable cause) {
    super(cause);
  }
}
