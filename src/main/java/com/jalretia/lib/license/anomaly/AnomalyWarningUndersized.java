/*
 * Holds the licensed user quantity and a global account count, passing both unchanged to a
 * WarningUndersized notification when a warning is created.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningUndersized;
import com.jalretia.lib.license.quantity.LicensedUsers;

public class AnomalyWarningUndersized
  extends LicenseAnomaly
{
  private final LicensedUsers mLicensedUsers;
  private final long           mGlobalAccountNumber;

  public AnomalyWarningUndersized( LicensedUsers licensedUsers,
                                      long globalAccountNumber )
  {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public Notification createWarning()
  {
    return new WarningUndersized( mLicensedUsers, mGlobalAccountNumber );
  }
}
