/*
 * Stand-in for the host mail server's ZAL layer: NoSuchDistributionListException, no distribution list of that name or id.
 */
package org.openzal.zal.exceptions;

public class NoSuchDistributionListException extends ZimbraException
{
  public NoSuchDistributionListException(String message)
  {
    super(message);
  }
}
