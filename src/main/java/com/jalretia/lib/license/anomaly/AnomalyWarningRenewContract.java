/*
 * Maps a contract renewal anomaly to a WarningRenewContract notification and holds no state.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningRenewContract;

public class AnomalyWarningRenewContract
  extends LicenseAnomaly
{
  @Override
  public Notification createWarning()
  {
    return new WarningRenewContract();
  }
}
