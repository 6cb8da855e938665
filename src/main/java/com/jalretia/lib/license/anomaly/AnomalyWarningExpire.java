package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningRenewContract;

/**
 * The license ends within days; the contract has to be renewed.
 */
public class AnomalyWarningExpire
  extends LicenseAnomaly
{
  public AnomalyWarningExpire( long daysToExpiration )
  {
  }

  @Override
  public Notification createWarning()
  {
    return new WarningRenewContract();
  }
}
