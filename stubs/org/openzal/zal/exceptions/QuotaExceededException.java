/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class QuotaExceededException extends ZimbraException {
  public QuotaExceededException(String message) {
    super(message);
  }

  public QuotaExceededException(String message, Throwable cause) {
    super(message, cause);
  }

  public QuotaExceededException(Throwable cause) {
    super(cause);
  }
}
