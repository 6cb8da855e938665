/*
 * Supplies two free-space thresholds in MB, one for the store and one for the local metadata
 * cache. The byte forms multiply by 1024 twice in long arithmetic, so 500 MB gives 524288000
 * bytes.
 */
package com.jalretia.modules.backup.v2;

import com.google.inject.ImplementedBy;

/**
 * The free space a store must keep, in MB.
 */
@ImplementedBy(SpaceThresholdProviderImpl.class)
public interface SpaceThresholdProvider
{
  long getSpaceThresholdInMb();

  long getLocalMetadataCacheFreeSpaceThresholdInMb();

  default long getSpaceThresholdInBytes()
  {
    return getSpaceThresholdInMb() * 1024L * 1024L;
  }

  default long getLocalMetadataCacheFreeSpaceThresholdInBytes()
  {
    return getLocalMetadataCacheFreeSpaceThresholdInMb() * 1024L * 1024L;
  }
}
