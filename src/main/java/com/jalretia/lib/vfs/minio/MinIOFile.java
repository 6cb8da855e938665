/*
 * Adds a create check to S3File: a file whose key equals MinIOFS.DIRECTORY_SYMBOL fails with a
 * VfsError wrapping IllegalArgumentException, and the store is not touched. Any other key goes to
 * S3File.create, and getFS casts the result to MinIOFS.
 */
package com.jalretia.lib.vfs.minio;

import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.s3.S3File;

import javax.annotation.Nonnull;

public class MinIOFile extends S3File
{

  public MinIOFile( final MinIOFS minIOFS, @Nonnull final AbsolutePath path )
  {
    super(minIOFS, path);
  }

  @Override
  public MinIOFS getFS()
  {
    return (MinIOFS) super.getFS();
  }

  @Override
  public Future<File, VfsError> create()
  {
    if( MinIOFS.DIRECTORY_SYMBOL.equals(getFileKey()) )
    {
      return new VfsPromise<File>().setFailure(new VfsError(new IllegalArgumentException(String.format("MinIO file "
          + "system implementation does not"
          + " support '%s' as file name", MinIOFS.DIRECTORY_SYMBOL))));
    }
    return super.create();
  }
}
