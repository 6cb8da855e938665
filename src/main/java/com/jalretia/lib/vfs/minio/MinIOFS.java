/*
 * Configures an S3FS for StoreType.MINIO whose directory and file nodes are MinIODirectory and
 * MinIOFile. getRoot places the tree at RootPath, or at the prefix if one is set. It creates that
 * root on access when it does not yet exist.
 */
package com.jalretia.lib.vfs.minio;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.s3.S3Client;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3.S3FS;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class MinIOFS extends S3FS
{

  /**
   * This is the object key that MinIOFile.create refuses as a file name.
   */
  static final String DIRECTORY_SYMBOL = "$";

  public MinIOFS(
      ActivityManager activityManager,
      final String accessKey,
      final String secret,
      final String bucketName,
      final String url,
      final String prefix
  )
  {
    super(activityManager, accessKey, secret, bucketName, url, prefix, StoreType.MINIO);
  }

  protected MinIOFS( final S3Client client, final ActivityManager activityManager, final String endPoint, final String prefix )
  {
    super(client, null, activityManager, endPoint, StoreType.MINIO, prefix, false, 0L, false);
  }

  @Override
  public MinIODirectory getRoot()
  {
    try
    {
      AbsolutePath rootPath;
      if( mPrefix.isEmpty() )
      {
        rootPath = new RootPath();
      }
      else
      {
        rootPath = new RootPath(mPrefix);
      }
      final MinIODirectory root = new MinIODirectory(this, rootPath);
      // exists and create are awaited synchronously. Any failure, including one from create,
      // surfaces as a RuntimeException wrapping the cause.
      if( !(boolean) root.exists().syncAndGet() )
      {
        root.create().syncAndGet();
      }
      return root;
    }
    catch( Exception e )
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public MinIODirectory buildDirectoryInstance( final AbsolutePath objectKey )
  {
    return new MinIODirectory(this, objectKey);
  }

  @Override
  public MinIOFile buildFileInstance( final AbsolutePath objectKey )
  {
    return new MinIOFile(this, objectKey);
  }

  @Override
  public ZxVFS subFS( final String path )
  {
    // The sub-filesystem shares the client, activity manager and endpoint and extends only the
    // prefix. For example, prefix "data" with path "x" gives "data/x", while an empty prefix gives
    // "/x".
    return new MinIOFS(mClient, getActivityManager(), mEndPoint, mPrefix.concat("/").concat(path));
  }

  @Override
  public String toString()
  {
    return String.format("miniIO(%s)", String.join(", ", getParametersValues()));
  }

}
