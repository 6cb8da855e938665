/*
 * Copies each buffer's readable bytes to the stream and keeps a running total in mWritten, which
 * close reports after closing the stream. Each write reports only its own length. truncate and
 * seek throw at once instead of returning a failed future.
 */
package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A FileStreamWriter over an OutputStream, such as an HTTP response. It cannot move or cut what is
 * already sent.
 */
public class OutputStreamWriter implements FileStreamWriter
{
  private final OutputStream mStream;
  private long               mWritten;

  public OutputStreamWriter(OutputStream stream)
  {
    mStream = stream;
    mWritten = 0;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      int length = buffer.readableBytes();
      // getBytes does not move the reader index, so the caller's buffer still looks unread.
      buffer.getBytes(buffer.readerIndex(), mStream, length);
      mWritten += length;
      return promise.setSuccess(new WriteInfoImpl(length));
    }
    catch (IOException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Null, VfsError> truncate(long size)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<Null, VfsError> seek(long position)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<WriteInfo, VfsError> close()
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      mStream.close();
      // The total of all successful writes; for example, chunks of 100 and 50 bytes give 150.
      return promise.setSuccess(new WriteInfoImpl(mWritten));
    }
    catch (IOException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }
}
