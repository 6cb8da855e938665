/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchDomainException extends ZimbraException {
  public NoSuchDomainException(String message) {
    super(message);
  }

  public NoSuchDomainException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchDomainException(Throwable cause) {
    super(cause);
  }
}
