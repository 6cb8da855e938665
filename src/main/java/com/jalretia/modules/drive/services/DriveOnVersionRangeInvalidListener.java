/*
 * Reacts to the API version service reporting an invalid version range by turning off the Drive
 * module-level switch, the aggregator that holds every Drive service switch.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.modules.core.services.versions.ApiVersionService;

public class DriveOnVersionRangeInvalidListener implements ApiVersionService.OnVersionRangeInvalidListener {

  private DriveModuleSwitches mDriveModuleSwitches;
  private ActivityManager mActivityManager;

  @Inject
  public DriveOnVersionRangeInvalidListener(DriveModuleSwitches driveModuleSwitches,
                                            ActivityManager activityManager) {
    mDriveModuleSwitches = driveModuleSwitches;
    mActivityManager = activityManager;
  }

  @Override
  public void onVersionRangeInvalid() {
    // Acts only on the aggregator from DriveModuleSwitches, not on any single child switch.
    mDriveModuleSwitches.getModuleSwitch().turnOff();
  }
}
