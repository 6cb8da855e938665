/*
 * Each read allocates a heap buffer of the requested length, reads at the current position, and
 * blocks on the result. It then copies the bytes into the caller's buffer and advances the
 * position by the count read. seek sets the position directly, and close reports the final
 * position.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads a local file through an asynchronous channel, from the position the last read ended at;
 * a read has filled the buffer when it returns.
 */
class AsyncFileStreamReader implements FileStreamReader
{
  private final AsynchronousFileChannel mChannel;
  /**
   * Holds the offset of the next read; it moves only by the bytes actually read or by seek.
   */
  private final AtomicLong              mPosition;

  AsyncFileStreamReader(Path path) throws IOException
  {
    mChannel = AsynchronousFileChannel.open(path, StandardOpenOption.READ);
    mPosition = new AtomicLong(0);
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer)
  {
    // With no length given, a read asks for the buffer's whole capacity.
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer, long length)
  {
    final VfsPromise<Void> promise = new VfsPromise<>();
    // A bad length is reported as a failed future, not thrown.
    if (length < 0 || length > buffer.capacity())
    {
      return promise.setFailure(new VfsError(new IllegalArgumentException("Invalid read length " + length)));
    }
    final ByteBuffer target = ByteBuffer.allocate((int) length);
    try
    {
      // Waited for, as its callers read the buffer as soon as read returns.
      int read = mChannel.read(target, mPosition.get()).get();
      // The caller's buffer is cleared even when nothing is read, so at end of file it comes back
      // empty and the position stays put. For a 10-byte file at position 8 with length 4: 2 bytes
      // are read, the buffer holds 2, and the position becomes 10.
      buffer.clear();
      if (read > 0)
      {
        // flip makes the bytes just read available to copy.
        target.flip();
        buffer.writeBytes(target);
        mPosition.addAndGet(read);
      }
      return promise.setSuccess(null);
    }
    catch (InterruptedException | ExecutionException e)
    {
      // An interrupt or a channel failure is reported in the future, and the position is left
      // unchanged.
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public long size() throws VfsError
  {
    try
    {
      return mChannel.size();
    }
    catch (IOException e)
    {
      throw new VfsError(e);
    }
  }

  @Override
  public void seek(long position)
  {
    mPosition.set(position);
  }

  @Override
  public long getCurrentSeek()
  {
    return mPosition.get();
  }

  @Override
  public Future<IoStats, VfsError> close()
  {
    VfsPromise<IoStats> promise = new VfsPromise<>();
    try
    {
      mChannel.close();
      // IoStats receives the final position.
      return promise.setSuccess(new IoStats(mPosition.get()));
    }
    catch (IOException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }
}
