/*
 * Mobile authentication error with the PROVISIONING_EXCEPTION code and no details.
 */
package com.jalretia.lib.Error;

public class ProvisioningException extends MobileAuthenticationError
{
  public ProvisioningException()
  {
    super( ErrorCodes.PROVISIONING_EXCEPTION );
  }
}
