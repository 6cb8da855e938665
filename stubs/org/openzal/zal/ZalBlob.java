/*
 * Stand-in for the host mail server's ZAL layer: ZalBlob, a blob at a local file of a volume
 * (its volume, digest and size are given to it but not kept, as nothing reads them).
 */
package org.openzal.zal;

import java.io.File;

public class ZalBlob extends Blob
{
  private final File mFile;

  public ZalBlob(File file, String volumeId)
  {
    this(file, volumeId, null, file.length());
  }

  public ZalBlob(File file, String volumeId, String digest, long size)
  {
    mFile = file;
  }

  @Override
  public File getFile()
  {
    return mFile;
  }
}
