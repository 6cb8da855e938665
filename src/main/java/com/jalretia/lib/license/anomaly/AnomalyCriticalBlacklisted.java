/*
 * Maps a blacklisting anomaly to a CriticalBlacklisted notification;
 * LicenseAnomalyList.isBlacklisted tests for this type.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.CriticalBlacklisted;
import com.jalretia.lib.license.notifications.Notification;

public class AnomalyCriticalBlacklisted
  extends LicenseAnomaly
{
  @Override
  public Notification createWarning()
  {
    return new CriticalBlacklisted();
  }
}
