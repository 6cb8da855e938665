/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class MaintenanceModeAccountException extends ZimbraException {
  public MaintenanceModeAccountException(String message) {
    super(message);
  }

  public MaintenanceModeAccountException(String message, Throwable cause) {
    super(message, cause);
  }

  public MaintenanceModeAccountException(Throwable cause) {
    super(cause);
  }
}
