/*
 * Describes the critical notice for a blacklisted order id. One template key serves both the
 * notification and the upload message. Nothing is added to the template map, and the notice
 * belongs to the "Blacklisted" sub-group.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * Critical notice for a license whose order id is on the blacklist.
 */
public class CriticalBlacklisted implements Notification
{

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_blacklisted";
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Critical;
  }

  @Override
  public void populateTemplateMap(Map<String, Object> templateMap)
  {

  }

  @Override
  public String getSubGroup()
  {
    return "Blacklisted";
  }

  @Override
  public String toString()
  {
    // Reports the class name, CriticalBlacklisted, not any template text.
    return getClass().getSimpleName();
  }
}
