/*
 * Provisioning error with the PARTIAL_PROVISIONING_NOT_ALLOWED code and no details.
 */
package com.jalretia.lib.Error;

public class PartialProvisioningNotAllowedError extends NeededProvisioningError
{
  public PartialProvisioningNotAllowedError()
  {
    super( ErrorCodes.PARTIAL_PROVISIONING_NOT_ALLOWED );
  }
}
