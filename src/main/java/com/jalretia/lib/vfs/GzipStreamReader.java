package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Returns the decompressed content of a gzip file read through another reader. Closing it closes
 * that reader.
 */
public class GzipStreamReader implements FileStreamReader
{
  private final FileStreamReader mSource;
  private GZIPInputStream        mStream;
  private long                   mPosition;

  public GzipStreamReader(FileStreamReader source)
  {
    mSource = source;
    mStream = null;
    mPosition = 0;
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer)
  {
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer, long length)
  {
    VfsPromise<Void> promise = new VfsPromise<>();
    if (length < 0 || length > buffer.capacity())
    {
      return promise.setFailure(new VfsError(new IllegalArgumentException("Invalid read length " + length)));
    }
    try
    {
      if (mStream == null)
      {
        mStream = new GZIPInputStream(new InputStreamFileReaderWrapper(mSource));
      }
      buffer.clear();
      int read = 0;
      while (read < length)
      {
        int count = buffer.writeBytes(mStream, (int) length - read);
        if (count < 0)
        {
          break;
        }
        read += count;
      }
      mPosition += read;
      return promise.setSuccess(null);
    }
    catch (IOException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }

  /**
   * The size of the compressed source; the decompressed size is known only once it is read.
   */
  @Override
  public long size() throws VfsError
  {
    return mSource.size();
  }

  /**
   * Only a seek back to the start is possible: the source is rewound and decompressed again.
   */
  @Override
  public void seek(long position) throws VfsError
  {
    if (position == mPosition)
    {
      return;
    }
    if (position != 0)
    {
      throw new VfsError(new IOException("A gzip stream can only be rewound to its start"));
    }
    mSource.seek(0);
    mStream = null;
    mPosition = 0;
  }

  @Override
  public long getCurrentSeek()
  {
    return mPosition;
  }

  @Override
  public Future<IoStats, VfsError> close()
  {
    VfsPromise<IoStats> promise = new VfsPromise<>();
    try
    {
      mSource.close().syncAndGet();
      return promise.setSuccess(new IoStats(mPosition));
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }
}
