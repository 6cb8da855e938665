/*
 * Stand-in for the host mail server's ZAL layer: ZalBlob, a blob at a local file of a volume,
 * with its digest and size when they are known.
 */
package org.openzal.zal;

import java.io.File;

public class ZalBlob extends Blob
{
  private final File   mFile;
  private final String mVolumeId;
  private final String mDigest;
  private final long   mSize;

  public ZalBlob(File file, String volumeId)
  {
    this(file, volumeId, null, file.length());
  }

  public ZalBlob(File file, String volumeId, String digest, long size)
  {
    mFile = file;
    mVolumeId = volumeId;
    mDigest = digest;
    mSize = size;
  }

  @Override
  public File getFile()
  {
    return mFile;
  }

  String getVolumeId()
  {
    return mVolumeId;
  }

  String getDigest()
  {
    return mDigest;
  }

  long getRawSize()
  {
    return mSize;
  }
}
