/*
 * Maps an expiry anomaly to a CriticalExpired notification and holds no state of its own.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.CriticalExpired;
import com.jalretia.lib.license.notifications.Notification;

public class AnomalyCriticalExpired
  extends LicenseAnomaly
{
  @Override
  public Notification createWarning()
  {
    return new CriticalExpired();
  }
}
