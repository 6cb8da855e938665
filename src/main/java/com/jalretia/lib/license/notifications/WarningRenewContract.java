/*
 * Describes the warning that the license contract needs renewal. One template key serves both the
 * notification and the upload message. Nothing is added to the template map, and the notice
 * belongs to the "Renew Contract" sub-group.
 */
package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * Warning that the license contract is due for renewal.
 */
public class WarningRenewContract implements Notification
{

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_renew_contract";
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
    return "Renew Contract";
  }

  @Override
  public String toString()
  {
    // Reports the class name, WarningRenewContract, not any template text.
    return getClass().getSimpleName();
  }
}
