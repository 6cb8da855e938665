/*
 * Reports, at Critical severity, a license whose start lies in the future. The same template key
 * is used for the on-screen notification and for upload, and the template map receives the start
 * date both as formatted text and as epoch milliseconds.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.license.LicenseAnomalyLevel;
import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.utils.DateUtils;

import java.util.Calendar;
import java.util.Map;

public class CriticalNotYetStarted implements Notification {

  /**
   * Holds the start date itself rather than a day count; the caller's Calendar is kept by
   * reference, so later changes to it show in the template.
   */
  private final Calendar mDaysToStart;

  public CriticalNotYetStarted (Calendar daysToStart) {
    mDaysToStart = daysToStart;
  }

  @Override
  public String getTemplatePropertyKeyForNotification () {
    return "failed_not_yet_started";
  }

  @Override
  public String getTemplatePropertyKeyForUpload () {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel () {
    return LicenseAnomalyLevel.Critical;
  }

  @Override
  public void populateTemplateMap (Map<String, Object> templateMap) {
    // The readable form uses DateUtils' shared format, while startDate gives the raw millisecond
    // value for machine use.
    templateMap.put("readableStartDate", DateUtils.createDateFormat().format(mDaysToStart.getTime()));
    templateMap.put("startDate", mDaysToStart.getTimeInMillis());
  }

  @Override
  public String getSubGroup () {
    return "Not Yet Started";
  }

  @Override
  public String toString () {
    return getClass().getSimpleName();
  }
}
