package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;

/**
 * Watches the free space of a destination volume while blobs are written to it.
 */
public interface VolumeSpaceLeftAudit
{
  void setCurrentFreeSpace(long freeSpace);

  void checkSpaceLeft() throws FreeSpaceUnderThresholdError;

  void checkSpaceLeft(long itemSize) throws FreeSpaceUnderThresholdError;

  void updateCurrentFreeSpace();

  long getCurrentFreeSpace();
}
