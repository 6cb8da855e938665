/*
 * Warning-level notice that the accounts exceed what the license covers. It carries the coverage
 * and the account count, which fill the "warning_undersized" template for both the notification
 * and the upload. It shares the "Undersized" sub-group with CriticalUndersized, which holds the
 * same data at Critical level.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;
import com.jalretia.lib.license.quantity.LicensedUsers;

import java.util.Map;

/**
 * Notice that the server has more accounts than the license covers.
 */
public class WarningUndersized implements Notification
{
  private final LicensedUsers mLicensedUsers;
  private final long mGlobalAccountNumber;

  public WarningUndersized(LicensedUsers licensedUsers, long globalAccountNumber)
  {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_undersized";
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Warning;
  }

  @Override
  public void populateTemplateMap(Map<String, Object> templateMap)
  {
    // licensedUsers goes in as text, so unlimited coverage shows as "unlimited" and a limit of 50
    // as "50"; accountCount stays a number.
    templateMap.put("licensedUsers", mLicensedUsers.toString());
    templateMap.put("accountCount", mGlobalAccountNumber);
  }

  @Override
  public String getSubGroup()
  {
    return "Undersized";
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
