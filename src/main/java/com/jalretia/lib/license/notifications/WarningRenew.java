/*
 * Warning that the license needs renewing, carrying the number of days left. One template key
 * serves both the notification and the upload message, and the notice belongs to the "Renew"
 * sub-group.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * Warning that the license has to be renewed within the given days.
 */
public class WarningRenew implements Notification
{
  private final long mDaysToRenewExpiration;

  public WarningRenew(long daysToRenewExpiration)
  {
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_renew";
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
    // The day count goes in as a number under "daysToRenewExpiration"; 5, for example, is put as
    // 5.
    templateMap.put("daysToRenewExpiration", mDaysToRenewExpiration);
  }

  @Override
  public String getSubGroup()
  {
    return "Renew";
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
