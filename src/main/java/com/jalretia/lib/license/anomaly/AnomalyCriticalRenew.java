package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.CriticalExpired;
import com.jalretia.lib.license.notifications.Notification;

/**
 * The renewal window has closed, so the license no longer counts as valid.
 */
public class AnomalyCriticalRenew
  extends LicenseAnomaly
{
  public AnomalyCriticalRenew( long daysSinceRenewExpiration )
  {
  }

  @Override
  public Notification createWarning()
  {
    return new CriticalExpired();
  }
}
