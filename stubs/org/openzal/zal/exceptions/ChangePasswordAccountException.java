/*
 * Stand-in for the host mail server's ZAL layer: ChangePasswordAccountException, the account must change its password before it logs in.
 */
package org.openzal.zal.exceptions;

public class ChangePasswordAccountException extends ZimbraException
{
  public ChangePasswordAccountException(String message)
  {
    super(message);
  }
}
