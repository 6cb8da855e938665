package com.jalretia.lib.Error;

// Exception class for throwing when a provisioning needs to be done
public class NeededProvisioningError extends ZxError
{
  public NeededProvisioningError() {
    super(ErrorCodes.NEEDED_PROVISIONING_ERROR);
  }

  /**
   * Lets callers report a more specific provisioning code than the default.
   */
  public NeededProvisioningError(ErrorCode type) {
    super(type);
  }

}
