package com.jalretia.modules.powerstore;

import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.Blob;

/**
 * A blob stored on a volume reached through a VFS. A negative size means unknown: it is then read
 * from the file the first time it is asked for.
 */
public class VfsBlob extends Blob
{
  private final File   mVfsFile;
  private long         mSize;

  public VfsBlob(File vfsFile, String volumeId, long size, String digest)
  {
    mVfsFile = vfsFile;
    mSize = size;
  }

  public File getVfsFile()
  {
    return mVfsFile;
  }

  /**
   * The file at the blob's path on the local disk; meaningful for local volumes only.
   */
  public java.io.File getFile()
  {
    return new java.io.File(mVfsFile.getPath().toString());
  }

  public long getSize() throws VfsError
  {
    if (mSize < 0)
    {
      mSize = mVfsFile.size().syncAndGet();
    }
    return mSize;
  }

  public void setSize(long size)
  {
    mSize = size;
  }
}
