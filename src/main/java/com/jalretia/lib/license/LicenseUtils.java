package com.jalretia.lib.license;

import com.jalretia.lib.license.anomaly.AnomalyCriticalUndersized;
import com.jalretia.lib.license.anomaly.AnomalyWarningUndersized;
import com.jalretia.lib.license.anomaly.LicenseAnomalyList;
import com.jalretia.lib.license.quantity.LicensedUsers;
import com.jalretia.lib.license.quantity.NoLicensedUsers;

/**
 * Checks shared by the license kinds.
 */
public class LicenseUtils
{
  /**
   * A module with a fixed number of users warns once the accounts reach nine tenths of it and is
   * critical past it. A module without users, or with unlimited ones, adds nothing.
   */
  public static void addUndersizedAnomalyIfNecessary(
    LicenseAnomalyList anomalyList,
    LicensedUsers licensedUsers,
    long globalAccountNumber
  )
  {
    if (licensedUsers instanceof NoLicensedUsers || !licensedUsers.number().hasValue())
    {
      return;
    }
    long limit = licensedUsers.number().get();
    if (globalAccountNumber > limit)
    {
      anomalyList.add(new AnomalyCriticalUndersized(licensedUsers, globalAccountNumber));
    }
    else if (globalAccountNumber * 10 >= limit * 9)
    {
      anomalyList.add(new AnomalyWarningUndersized(licensedUsers, globalAccountNumber));
    }
  }
}
