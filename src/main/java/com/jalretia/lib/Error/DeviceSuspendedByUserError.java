/*
 * Mobile-not-enabled error that uses the device-suspended-by-user code.
 */
package com.jalretia.lib.Error;

public class DeviceSuspendedByUserError extends MobileNotEnabledError {

  public DeviceSuspendedByUserError() {
    super( ErrorCodes.DEVICE_SUSPENDED_BY_USER );
  }
}
