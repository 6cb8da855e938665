/*
 * Stand-in for the host mail server's ZAL layer: NoSuchCosException, no class of service of that name or id.
 */
package org.openzal.zal.exceptions;

public class NoSuchCosException extends ZimbraException
{
  public NoSuchCosException(String message)
  {
    super(message);
  }
}
