/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class UnableToObtainDBConnectionException extends ZimbraException {
  public UnableToObtainDBConnectionException(String message) {
    super(message);
  }

  public UnableToObtainDBConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

  public UnableToObtainDBConnectionException(Throwable cause) {
    super(cause);
  }
}
