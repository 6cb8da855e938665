/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class AuthTokenException extends ZimbraException {
  public AuthTokenException(String message) {
    super(message);
  }

  public AuthTokenException(String message, Throwable cause) {
    super(message, cause);
  }

  public AuthTokenException(Throwable cause) {
    super(cause);
  }
}
