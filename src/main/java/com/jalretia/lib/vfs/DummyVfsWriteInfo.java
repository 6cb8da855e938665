package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfoImpl;

/**
 * What a copy done by the store itself reports: the store gives no byte count, so the written
 * length is the size of the destination, read when it is first asked for.
 */
public class DummyVfsWriteInfo extends WriteInfoImpl
{
  private final File mDestination;
  private boolean    mSizeRead;

  public DummyVfsWriteInfo(File destination)
  {
    mDestination = destination;
    mSizeRead = false;
  }

  @Override
  public long getWrittenLength()
  {
    if (!mSizeRead)
    {
      mSizeRead = true;
      try
      {
        setWrittenLength(mDestination.size().syncAndGet());
      }
      catch (VfsError e)
      {
        setWrittenLength(0);
      }
    }
    return super.getWrittenLength();
  }
}
