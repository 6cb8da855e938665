package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.Notification;

/**
 * Something wrong with the active license. Anomalies of one kind are equal, so a list holds each
 * kind once; kinds that carry values may compare those too.
 */
public abstract class LicenseAnomaly
{
  public abstract Notification createWarning();

  @Override
  public boolean equals( Object o )
  {
    return o != null && getClass() == o.getClass();
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }
}
