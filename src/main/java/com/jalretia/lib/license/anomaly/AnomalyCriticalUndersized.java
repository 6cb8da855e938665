/*
 * Holds the licensed user quantity and a global account count, passing both unchanged to a
 * CriticalUndersized notification when a warning is created.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.CriticalUndersized;
import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.quantity.LicensedUsers;

public class AnomalyCriticalUndersized
  extends LicenseAnomaly
{
  private final LicensedUsers mLicensedUsers;
  /**
   * Passed to the notification alongside the licensed quantity.
   */
  private final long           mGlobalAccountNumber;

  public AnomalyCriticalUndersized( LicensedUsers licensedUsers,
                                 long globalAccountNumber )
  {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public Notification createWarning()
  {
    return new CriticalUndersized( mLicensedUsers, mGlobalAccountNumber );
  }
}
