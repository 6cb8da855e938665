/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class ChangePasswordAccountException extends ZimbraException {
  public ChangePasswordAccountException(String message) {
    super(message);
  }

  public ChangePasswordAccountException(String message, Throwable cause) {
    super(message, cause);
  }

  public ChangePasswordAccountException(Throwable cause) {
    super(cause);
  }
}
