/*
 * Describes the warning that a maintenance period has ended. One template key serves both the
 * notification and the upload message. Nothing is added to the template map, and the notice
 * belongs to the "Maintenance" sub-group.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * Warning that the maintenance period of a perpetual license has ended.
 */
public class WarningMaintenancePeriodExpired implements Notification
{

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_maintenance_period_expired";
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
    return "Maintenance";
  }

  @Override
  public String toString()
  {
    // Reports the class name, WarningMaintenancePeriodExpired, not any template text.
    return getClass().getSimpleName();
  }
}
