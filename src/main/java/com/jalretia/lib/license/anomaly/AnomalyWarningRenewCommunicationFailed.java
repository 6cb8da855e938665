package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningRenew;

/**
 * The license server could not be reached for the last renewal; the license has to be renewed within the given days.
 */
public class AnomalyWarningRenewCommunicationFailed
  extends LicenseAnomaly
{
  private final long mDaysToRenewExpiration;

  public AnomalyWarningRenewCommunicationFailed( License.LicenseRenewError renewError, long daysToRenewExpiration )
  {
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public Notification createWarning()
  {
    return new WarningRenew( mDaysToRenewExpiration );
  }
}
