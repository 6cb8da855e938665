/*
 * Stand-in for the host mail server's ZAL layer: LdapException, a failed LDAP operation.
 */
package org.openzal.zal.exceptions;

public class LdapException extends ZimbraException
{
  public LdapException(String message)
  {
    super(message);
  }
}
