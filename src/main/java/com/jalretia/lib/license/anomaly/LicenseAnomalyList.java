/*
 * Collects anomalies in a HashSet, so adding one equal to an existing entry keeps a single copy
 * and iteration order is not fixed. Two lists are equal when sizes match and each contains every
 * entry of the other.
 */
package com.jalretia.lib.license.anomaly;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LicenseAnomalyList
  implements Iterable<LicenseAnomaly>
{
  private final Set<LicenseAnomaly> mAnomalyList = new HashSet<LicenseAnomaly>(  );

  public void add( LicenseAnomaly anomaly )
  {
    mAnomalyList.add( anomaly );
  }

  @Override
  public boolean equals( Object object )
  {
    if( !( object instanceof LicenseAnomalyList) )
      return false;

    LicenseAnomalyList list = (LicenseAnomalyList)object;

    if( mAnomalyList.size() != list.mAnomalyList.size() )
      return false;

    for( LicenseAnomaly anomaly : mAnomalyList )
    {
      if( !list.mAnomalyList.contains( anomaly ) )
        return false;
    }

    for( LicenseAnomaly anomaly : list.mAnomalyList )
    {
      if( !mAnomalyList.contains( anomaly ) )
        return false;
    }

    return true;
  }

  @Override
  public String toString()
  {
    // Yields simple class names each followed by a space, such as "AnomalyCriticalExpired
    // AnomalyWarningRenewContract ".
    StringBuilder builder = new StringBuilder( 128 );
    for( LicenseAnomaly anomaly : mAnomalyList )
    {
      builder.append( anomaly.getClass().getSimpleName() ).append( " " );
    }

    return builder.toString();
  }

  @Override
  public Iterator<LicenseAnomaly> iterator()
  {
    // Hands out the set's own iterator, so remove through it changes this list.
    return mAnomalyList.iterator();
  }

  public boolean isEmpty()
  {
    return mAnomalyList.isEmpty();
  }

  /**
   * The instanceof test also matches subclasses of AnomalyCriticalBlacklisted.
   */
  public boolean isBlacklisted()
  {
    for( LicenseAnomaly licenseAnomaly : mAnomalyList)
    {
      if( licenseAnomaly instanceof AnomalyCriticalBlacklisted)
        return true;
    }
    return false;
  }
}
