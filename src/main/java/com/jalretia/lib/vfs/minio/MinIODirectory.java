/*
 * A directory of the S3 file system bound to a MinIOFS; getFS narrows the return type so callers
 * get a MinIOFS without casting.
 */
package com.jalretia.lib.vfs.minio;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.s3.S3Directory;

/**
 * A directory of a MinIO bucket.
 */
public class MinIODirectory extends S3Directory
{
  public MinIODirectory(MinIOFS minIOFS, AbsolutePath path)
  {
    super(minIOFS, path);
  }

  @Override
  protected MinIOFS getFS()
  {
    return (MinIOFS) super.getFS();
  }
}
