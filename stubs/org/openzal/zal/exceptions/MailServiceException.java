/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class MailServiceException extends ZimbraException {
  public MailServiceException(String message) {
    super(message);
  }

  public MailServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public MailServiceException(Throwable cause) {
    super(cause);
  }
}
