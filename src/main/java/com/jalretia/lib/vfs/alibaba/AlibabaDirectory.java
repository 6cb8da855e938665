package com.jalretia.lib.vfs.alibaba;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleDirectory;
import com.tordara.jalretia.lib.future.Future;

/**
 * A directory of an OSS bucket: the zero-length object at its key. The root of a file system
 * without prefix has no object and always exists.
 */
public class AlibabaDirectory extends AbstractS3CompatibleDirectory
{
  private final AlibabaFS mAlibabaFS;

  public AlibabaDirectory(final AlibabaFS alibabaFS, final AbsolutePath path)
  {
    super(path);
    mAlibabaFS = alibabaFS;
  }

  @Override
  protected AlibabaFS getFS()
  {
    return mAlibabaFS;
  }

  @Override
  public Future<Boolean, VfsError> exists()
  {
    if ("".equals(getDirectoryKey(mPath)))
    {
      return new VfsPromise<Boolean>().setSuccess(true);
    }
    return super.exists();
  }
}
