package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningRenew;

/**
 * The license server refused the last renewal; the license has to be renewed within the given days.
 */
public class AnomalyWarningRenewRefused
  extends LicenseAnomaly
{
  private final long mDaysToRenewExpiration;

  public AnomalyWarningRenewRefused( License.LicenseRenewError renewError, long daysToRenewExpiration )
  {
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public Notification createWarning()
  {
    return new WarningRenew( mDaysToRenewExpiration );
  }
}
