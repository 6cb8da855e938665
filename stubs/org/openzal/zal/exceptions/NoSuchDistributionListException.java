/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class NoSuchDistributionListException extends ZimbraException {
  public NoSuchDistributionListException(String message) {
    super(message);
  }

  public NoSuchDistributionListException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchDistributionListException(Throwable cause) {
    super(cause);
  }
}
