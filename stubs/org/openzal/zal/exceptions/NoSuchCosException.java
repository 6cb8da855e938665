/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchCosException extends ZimbraException {
  public NoSuchCosException(String message) {
    super(message);
  }

  public NoSuchCosException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchCosException(Throwable cause) {
    super(cause);
  }
}
