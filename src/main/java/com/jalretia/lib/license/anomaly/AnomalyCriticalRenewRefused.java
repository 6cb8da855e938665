package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.notifications.CriticalExpired;
import com.jalretia.lib.license.notifications.Notification;

/**
 * The renewal window has closed after the license server refused the renewal.
 */
public class AnomalyCriticalRenewRefused
  extends LicenseAnomaly
{
  public AnomalyCriticalRenewRefused( License.LicenseRenewError renewError, long daysSinceRenewExpiration )
  {
  }

  @Override
  public Notification createWarning()
  {
    return new CriticalExpired();
  }
}
