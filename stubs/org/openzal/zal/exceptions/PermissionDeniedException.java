/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class PermissionDeniedException extends ZimbraException {
  public PermissionDeniedException(String message) {
    super(message);
  }

  public PermissionDeniedException(String message, Throwable cause) {
    super(message, cause);
  }

  public PermissionDeniedException(Throwable cause) {
    super(cause);
  }
}
