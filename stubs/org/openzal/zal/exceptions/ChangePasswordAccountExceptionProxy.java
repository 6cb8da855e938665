/*
 * Stand-in for the host mail server's ZAL layer: ChangePasswordAccountExceptionProxy, the
 * "password must be changed" error as an extension's login check throws it.
 */
package org.openzal.zal.exceptions;

public class ChangePasswordAccountExceptionProxy extends ChangePasswordAccountException
{
  public ChangePasswordAccountExceptionProxy()
  {
    super("password must be changed");
  }
}
