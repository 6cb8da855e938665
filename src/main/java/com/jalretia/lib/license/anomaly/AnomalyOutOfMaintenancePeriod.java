/*
 * Maps a maintenance-period anomaly to a WarningMaintenancePeriodExpired notification and stores
 * nothing.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningMaintenancePeriodExpired;

public class AnomalyOutOfMaintenancePeriod extends LicenseAnomaly
{
  @Override
  public Notification createWarning()
  {
    return new WarningMaintenancePeriodExpired();
  }
}
