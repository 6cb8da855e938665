/*
 * Buffers every write in one heap ByteBuf and sends it as a single sproxyd upload under the key at
 * close. Until close, writes and truncate change only the memory buffer. write, truncate and close
 * synchronize on the writer, so only one of them touches the buffer at a time.
 */
package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.sproxyd.Sproxyd;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

/**
 * Keeps what is written in memory and uploads the whole object on close, since a sproxyd object is
 * stored whole.
 */
class SproxydStreamWriter implements FileStreamWriter
{
  private final Sproxyd mClient;
  private final String  mKey;
  private final ByteBuf mBuffer;

  SproxydStreamWriter(Sproxyd client, String key)
  {
    mClient = client;
    mKey = key;
    mBuffer = Unpooled.buffer();
  }

  @Override
  public synchronized Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    int length = buffer.readableBytes();
    // Copies by absolute index, so the caller's buffer keeps its reader index and the reported
    // length is exactly the bytes copied.
    mBuffer.writeBytes(buffer, buffer.readerIndex(), length);
    return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(length));
  }

  /**
   * Nothing is stored before close, so this cuts what is kept in memory.
   */
  @Override
  public synchronized Future<Null, VfsError> truncate(long size)
  {
    // Only shrinks: with 10 bytes kept, truncate(4) leaves 4 and truncate(100) leaves 10.
    mBuffer.writerIndex((int) Math.min(size, mBuffer.writerIndex()));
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
    // Read before the upload because the stream consumes the buffer and moves its reader index,
    // which would leave 0 readable bytes afterwards.
    long length = mBuffer.readableBytes();
    try
    {
      mClient.upload(new ByteBufInputStream(mBuffer), mKey);
      return promise.setSuccess(new WriteInfoImpl(length));
    }
    catch (Exception e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    finally
    {
      // Frees the buffer whether the upload succeeded or threw.
      mBuffer.release();
    }
  }
}
