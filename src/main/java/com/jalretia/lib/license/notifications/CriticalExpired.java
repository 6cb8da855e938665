/*
 * Describes the critical notice for an expired license. One template key serves both the
 * notification and the upload message. Nothing is added to the template map, and the notice
 * belongs to the "Expiration" sub-group.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * Critical notice for a license past its end date.
 */
public class CriticalExpired implements Notification
{

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_expired";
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
    return "Expiration";
  }

  @Override
  public String toString()
  {
    // Reports the class name, CriticalExpired, not any template text.
    return getClass().getSimpleName();
  }
}
