/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchBlobException extends ZimbraException {
  public NoSuchBlobException(String message) {
    super(message);
  }

  public NoSuchBlobException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchBlobException(Throwable cause) {
    super(cause);
  }
}
