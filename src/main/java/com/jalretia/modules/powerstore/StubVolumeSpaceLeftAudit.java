package com.jalretia.modules.powerstore;

/**
 * Audit for the volumes whose free space cannot be read, such as object stores: every check
 * passes and the free space reads as unlimited.
 */
public class StubVolumeSpaceLeftAudit implements VolumeSpaceLeftAudit
{
  @Override
  public void setCurrentFreeSpace(long freeSpace)
  {
  }

  @Override
  public void checkSpaceLeft()
  {
  }

  @Override
  public void checkSpaceLeft(long itemSize)
  {
  }

  @Override
  public void updateCurrentFreeSpace()
  {
  }

  @Override
  public long getCurrentFreeSpace()
  {
    return Long.MAX_VALUE;
  }
}
