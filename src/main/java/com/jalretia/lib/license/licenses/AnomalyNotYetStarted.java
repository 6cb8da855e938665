/*
 * Flags a license whose start date is still ahead; the date it keeps is handed to the critical
 * notification it creates.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.license.anomaly.LicenseAnomaly;
import com.jalretia.lib.license.notifications.Notification;

import java.util.Calendar;

/**
 * The license's start date is still to come.
 */
public class AnomalyNotYetStarted
  extends LicenseAnomaly
{
  private final Calendar mStartDate;

  public AnomalyNotYetStarted( Calendar startDate )
  {
    mStartDate = startDate;
  }

  @Override
  public Notification createWarning()
  {
    return new CriticalNotYetStarted( mStartDate );
  }
}
