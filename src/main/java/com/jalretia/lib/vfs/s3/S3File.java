/*
 * Supplies the S3-specific pieces that the S3-compatible base file relies on. Writers are
 * S3StreamWriters bound to this file system and a key. Readers are FileStreamReaderImpls whose
 * stream comes from this file system's client, either the whole object or up to a bound. Two files
 * are equal when both the file system and the path match.
 */
package com.jalretia.lib.vfs.s3;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import javax.annotation.Nonnull;

/**
 * An object of an S3 bucket. It is written through an S3StreamWriter and read from the object's
 * content stream.
 */
public class S3File extends AbstractS3CompatibleFile
{
  private final S3FS mS3FS;

  public S3File(S3FS s3FS, @Nonnull AbsolutePath path)
  {
    super(path);
    mS3FS = s3FS;
  }

  @Override
  public S3FS getFS()
  {
    return mS3FS;
  }

  @Override
  protected FileStreamWriter getFileStreamWriter(String key)
  {
    return new S3StreamWriter(mS3FS, key);
  }

  @Override
  protected FileStreamReader getFileStreamReader(final String key)
  {
    // The fetch is passed in as a supplier rather than run here. The reader's size() is answered
    // by this file's own size() and blocks until that completes.
    return new FileStreamReaderImpl(mS3FS.getActivityManager(), () -> mS3FS.getClient().get(key))
    {
      @Override
      public long size() throws VfsError
      {
        return S3File.this.size().syncAndGet();
      }
    };
  }

  /**
   * Only the first bytes of the object are fetched.
   */
  @Override
  protected FileStreamReader getFileStreamReader(final String key, final int bound)
  {
    // Unlike the unbounded reader above, this one does not override size().
    return new FileStreamReaderImpl(mS3FS.getActivityManager(), () -> mS3FS.getClient().get(key, bound));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Because this uses getClass() rather than instanceof, an instance of a subclass never equals
    // an S3File.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    S3File that = (S3File) o;
    return mS3FS.equals(that.mS3FS) && mPath.equals(that.mPath);
  }

  @Override
  public int hashCode()
  {
    return 31 * mS3FS.hashCode() + mPath.hashCode();
  }
}
