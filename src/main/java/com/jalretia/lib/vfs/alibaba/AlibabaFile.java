/*
 * Serves an OSS object to the generic S3-compatible file logic, which asks it for readers and
 * writers by key. A writer collects every byte in a growing heap buffer and sends them in one
 * upload on close. A reader passes a deferred get of the key, plain or with a bound, to
 * FileStreamReaderImpl. Equality rests on the file system and the path.
 */
package com.jalretia.lib.vfs.alibaba;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import javax.annotation.Nonnull;

/**
 * An object of an OSS bucket. What is written is kept in memory and stored with one upload on
 * close.
 */
public class AlibabaFile extends AbstractS3CompatibleFile
{
  private final AlibabaFS mAlibabaFS;

  public AlibabaFile(final AlibabaFS alibabaFS, @Nonnull final AbsolutePath path)
  {
    super(path);
    mAlibabaFS = alibabaFS;
  }

  @Override
  public AlibabaFS getFS()
  {
    return mAlibabaFS;
  }

  @Override
  protected FileStreamWriter getFileStreamWriter(final String key)
  {
    // Each writer has one buffer, shared by write, truncate and close, which are synchronized on
    // the writer.
    final ByteBuf content = Unpooled.buffer();
    return new FileStreamWriter()
    {
      @Override
      public synchronized Future<WriteInfo, VfsError> write(ByteBuf buffer)
      {
        int length = buffer.readableBytes();
        // The bytes are copied from the reader index without moving it, so the caller's buffer
        // stays as it was. The write reports its length at once, but nothing reaches the bucket
        // before close.
        content.writeBytes(buffer, buffer.readerIndex(), length);
        return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(length));
      }

      @Override
      public synchronized Future<Null, VfsError> truncate(long size)
      {
        // This can only shrink the content: truncate(10) on 25 bytes leaves 10, while truncate(40)
        // leaves 25.
        content.writerIndex((int) Math.min(size, content.writerIndex()));
        return new VfsPromise<Null>().setSuccess(null);
      }

      @Override
      public Future<Null, VfsError> seek(long position)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public synchronized Future<WriteInfo, VfsError> close()
      {
        VfsPromise<WriteInfo> promise = new VfsPromise<>();
        // The length is taken before the upload stream consumes the buffer.
        long length = content.readableBytes();
        try
        {
          mAlibabaFS.getClient().upload(key, new ByteBufInputStream(content), length);
          return promise.setSuccess(new WriteInfoImpl(length));
        }
        catch (Exception e)
        {
          // An upload failure is reported in the promise, wrapped by the file system, instead of
          // being thrown.
          return promise.setFailure(mAlibabaFS.wrapException(e));
        }
      }
    };
  }

  @Override
  protected FileStreamReader getFileStreamReader(final String key)
  {
    // The supplier defers the request until the reader makes it.
    return new FileStreamReaderImpl(mAlibabaFS.getActivityManager(), () -> mAlibabaFS.getClient().get(key));
  }

  @Override
  protected FileStreamReader getFileStreamReader(final String key, final int bound)
  {
    return new FileStreamReaderImpl(mAlibabaFS.getActivityManager(), () -> mAlibabaFS.getClient().get(key, bound));
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof AlibabaFile && mAlibabaFS.equals(((AlibabaFile) o).mAlibabaFS) && mPath.equals(((AlibabaFile) o).mPath);
  }

  @Override
  public int hashCode()
  {
    return 31 * mAlibabaFS.hashCode() + mPath.hashCode();
  }
}
