/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchFolderException extends ZimbraException {
  public NoSuchFolderException(String message) {
    super(message);
  }

  public NoSuchFolderException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchFolderException(Throwable cause) {
    super(cause);
  }
}
