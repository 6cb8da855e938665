/*
 * Stand-in for the host mail server's ZAL layer: NoSuchDomainException, no domain of that name or id.
 */
package org.openzal.zal.exceptions;

public class NoSuchDomainException extends ZimbraException
{
  public NoSuchDomainException(String message)
  {
    super(message);
  }
}
