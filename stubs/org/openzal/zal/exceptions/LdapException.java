/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class LdapException extends ZimbraException {
  public LdapException(String message) {
    super(message);
  }

  public LdapException(String message, Throwable cause) {
    super(message, cause);
  }

  public LdapException(Throwable cause) {
    super(cause);
  }
}
