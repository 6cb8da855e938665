/*
 * Each write copies the bytes, reserves its range at the current position, and issues channel
 * writes that resume from the completion handler until the range is done. Writes can therefore be
 * in flight together, each on its own range. A pending count, guarded by the writer's monitor,
 * lets close wait for every write to end before it closes the channel.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes a local file through an asynchronous channel, from the position the last write ended at.
 * close() waits for the pending writes, then reports the bytes written.
 */
class AsyncFileStreamWriter implements FileStreamWriter
{
  private final AsynchronousFileChannel mChannel;
  private final AtomicLong              mPosition;
  /**
   * Sums the lengths of writes that completed in full; failed writes add nothing.
   */
  private final AtomicLong              mWritten;
  /**
   * Counts writes started and not yet ended; it changes only under the monitor.
   */
  private int                           mPending;

  AsyncFileStreamWriter(Path path) throws IOException
  {
    mChannel = AsynchronousFileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    mPosition = new AtomicLong(0);
    mWritten = new AtomicLong(0);
  }

  /**
   * The readable bytes are copied, so the caller may reuse the buffer at once.
   */
  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    final VfsPromise<WriteInfo> promise = new VfsPromise<>();
    final ByteBuffer source = ByteBuffer.allocate(buffer.readableBytes());
    buffer.getBytes(buffer.readerIndex(), source);
    source.flip();
    final int length = source.remaining();
    // getAndAdd reserves the range before any I/O. Writes of 4 and then 6 bytes from position 0 go
    // to offsets 0 and 4, leaving the position at 10.
    final long start = mPosition.getAndAdd(length);
    synchronized (this)
    {
      // The write is counted before its first channel write, so a close that starts later waits
      // for it.
      mPending++;
    }
    writeRemaining(source, start, length, promise);
    return promise;
  }

  private void writeRemaining(final ByteBuffer source, final long position, final int length,
    final VfsPromise<WriteInfo> promise)
  {
    // The channel may write fewer bytes than remain. The callback repeats at position + written
    // until the buffer is empty, and only then counts the length once.
    if (!source.hasRemaining())
    {
      mWritten.addAndGet(length);
      writeEnded();
      promise.setSuccess(new WriteInfoImpl(length));
      return;
    }
    mChannel.write(source, position, null, new CompletionHandler<Integer, Void>()
    {
      @Override
      public void completed(Integer written, Void attachment)
      {
        writeRemaining(source, position + written, length, promise);
      }

      @Override
      public void failed(Throwable error, Void attachment)
      {
        // A failure also ends the pending write, so close is not blocked by it.
        writeEnded();
        promise.setFailure(new VfsError(error));
      }
    });
  }

  private synchronized void writeEnded()
  {
    mPending--;
    // Wakes close if it is waiting for the count to reach zero.
    notifyAll();
  }

  @Override
  public Future<Null, VfsError> truncate(long size)
  {
    VfsPromise<Null> promise = new VfsPromise<>();
    try
    {
      mChannel.truncate(size);
      // The next write starts at the new end.
      mPosition.set(size);
      return promise.setSuccess(null);
    }
    catch (IOException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Null, VfsError> seek(long position)
  {
    // Only the start of the next write moves; writes that already reserved their ranges are
    // unaffected.
    mPosition.set(position);
    return new VfsPromise<Null>().setSuccess(null);
  }

  @Override
  public Future<WriteInfo, VfsError> close()
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      synchronized (this)
      {
        // The loop checks the count again after each wake-up.
        while (mPending > 0)
        {
          wait();
        }
      }
      mChannel.close();
      return promise.setSuccess(new WriteInfoImpl(mWritten.get()));
    }
    catch (IOException | InterruptedException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }
}
