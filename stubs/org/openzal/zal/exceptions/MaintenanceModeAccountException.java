/*
 * Stand-in for the host mail server's ZAL layer: MaintenanceModeAccountException, the account is in maintenance.
 */
package org.openzal.zal.exceptions;

public class MaintenanceModeAccountException extends ZimbraException
{
  public MaintenanceModeAccountException(String message)
  {
    super(message);
  }
}
