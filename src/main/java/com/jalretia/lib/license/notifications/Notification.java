package com.jalretia.lib.license.notifications;

import com.jalretia.lib.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * A license problem to tell the administrator about. Its text comes from a localized template,
 * named by the template keys, filled from the template map.
 */
public interface Notification
{
  String getTemplatePropertyKeyForNotification();

  String getTemplatePropertyKeyForUpload();

  LicenseAnomalyLevel getSeverityLevel();

  void populateTemplateMap(Map<String, Object> templateMap);

  /**
   * Notifications of one sub-group replace each other by severity in a LicenseNotificationList.
   */
  String getSubGroup();

  default void populateTemplateMapForLocalizedMessage(Map<String, Object> templateMap)
  {
    populateTemplateMap(templateMap);
  }
}
