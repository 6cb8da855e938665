/*
 * Describes the warning that a license ends earlier than another. One template key serves both the
 * notification and the upload message. Nothing is added to the template map, and the notice
 * belongs to the "Older" sub-group.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * Warning that the license being compared ends before the current one.
 */
public class WarningOlder implements Notification
{

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_older";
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

  }

  @Override
  public String getSubGroup()
  {
    return "Older";
  }

  @Override
  public String toString()
  {
    // Reports the class name, WarningOlder, not any template text.
    return getClass().getSimpleName();
  }
}
