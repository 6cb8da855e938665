package com.jalretia.lib.switches;

import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.MigLicense;

/**
 * Blocks turning on under a MigLicense. Turning off is always allowed.
 */
public class NotZxMigCondition implements SwitchCondition {

  private final LicenseManager mLicenseManager;

  public NotZxMigCondition(final LicenseManager licenseManager) {
    mLicenseManager = licenseManager;
  }

  /**
   * Indicates if running on ZxMig.
   *
   * @return true if the license is of type {@link MigLicense}.
   */
  private boolean isMig() {
    // The license is read on every call rather than stored.
    return mLicenseManager.getLicense() instanceof MigLicense;
  }

  @Override
  public boolean onToOff() {
    return true;
  }

  /**
   * Indicates the possibility of starting this service, in the current system ambient.
   *
   * <p>In this case it is possible to turn on the service only if it is not ZxMig.
   * @param conditionNotification the notification object
   * @return true if the service can be switched on, false otherwise
   */
  @Override
  public boolean offToOn(final SwitchConditionNotification conditionNotification) {
    if (isMig()) {
      // The refusal reason reaches the caller through the notification object.
      conditionNotification.setNotificationMessage("Service cannot be started in ZxMig");
      return false;
    } else {
      return true;
    }
  }
}
