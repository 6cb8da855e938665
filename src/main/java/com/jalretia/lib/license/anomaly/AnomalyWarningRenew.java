/*
 * Carries a day count into a WarningRenew notification and makes that count part of equality, so
 * same-count entries can collapse into one inside LicenseAnomalyList's set.
 */
package com.jalretia.lib.license.anomaly;

import com.jalretia.lib.license.notifications.Notification;
import com.jalretia.lib.license.notifications.WarningRenew;

public class AnomalyWarningRenew
  extends LicenseAnomaly
{
  private final long mDaysToRenewExpiration;

  public AnomalyWarningRenew( long daysToRenewExpiration )
  {
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public Notification createWarning()
  {
    return new WarningRenew( mDaysToRenewExpiration );
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    if( !super.equals( o ) )
    {
      return false;
    }

    AnomalyWarningRenew that = (AnomalyWarningRenew) o;

    return mDaysToRenewExpiration == that.mDaysToRenewExpiration;
  }

  @Override
  public int hashCode()
  {
    return (int) ( mDaysToRenewExpiration ^ ( mDaysToRenewExpiration >>> 32 ) );
  }
}
