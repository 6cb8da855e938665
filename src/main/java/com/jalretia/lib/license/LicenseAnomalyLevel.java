/*
 * Ranks license anomalies by declaration order, with Warning below Critical, and maps each level
 * to a log severity.
 */
package com.jalretia.lib.license;

import com.tordara.jalretia.lib.log.SeverityLevel;

public enum LicenseAnomalyLevel
{
  Warning,
  Critical;

  public boolean isWorseThan( LicenseAnomalyLevel licenseAnomalyLevel )
  {
    // Declaration order is the ranking, so reordering or adding constants changes every
    // comparison.
    return this.ordinal() > licenseAnomalyLevel.ordinal();
  }

  public boolean isSame( LicenseAnomalyLevel licenseAnomalyLevel )
  {
    return ordinal() == licenseAnomalyLevel.ordinal();
  }

  public SeverityLevel toSeverityLevel()
  {
    if ( isSame( Critical ) )
    {
      return SeverityLevel.CRITICAL;
    }
    return SeverityLevel.WARNING;
  }
}
