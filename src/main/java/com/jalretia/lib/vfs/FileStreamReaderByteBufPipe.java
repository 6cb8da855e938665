/*
 * One lock and its condition guard the queue, the counters and the flags. Handler calls are made
 * only after the lock is released. The position counts the bytes handed out by reads. The size is
 * only the value given to the constructor and is never checked against the data.
 */
package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A reader fed by a network handler: addContent() appends the buffers that arrive and finishWrite()
 * marks the end. A read waits for data up to the timeout. While more than MAX_BUFFERED bytes are
 * waiting the handler is told the pipe is full, and it is told again once a read has drained it.
 */
public class FileStreamReaderByteBufPipe implements FileStreamReader
{
  public interface BufferAvailableHandler
  {
    void bufferAvailable();

    void bufferFull();
  }

  /**
   * 4 MiB, that is 4,194,304 bytes.
   */
  private static final int MAX_BUFFERED = 4 * 1024 * 1024;

  private final long                   mSize;
  private final BufferAvailableHandler mHandler;
  private final long                   mTimeoutMillis;
  private final Deque<ByteBuf>         mBuffers;
  private final ReentrantLock          mLock;
  private final Condition              mChanged;
  /**
   * Readable bytes left across all queued buffers; each read lowers it by the bytes it copies.
   */
  private long                         mBuffered;
  private long                         mPosition;
  /**
   * Makes bufferFull and bufferAvailable alternate: each is sent only when this flag changes.
   */
  private boolean                      mFull;
  private boolean                      mFinished;
  private boolean                      mClosed;

  public FileStreamReaderByteBufPipe(long size, BufferAvailableHandler handler, long timeoutMillis)
  {
    mSize = size;
    mHandler = handler;
    mTimeoutMillis = timeoutMillis;
    mBuffers = new ArrayDeque<>();
    mLock = new ReentrantLock();
    mChanged = mLock.newCondition();
    mBuffered = 0;
    mPosition = 0;
    mFull = false;
    mFinished = false;
    mClosed = false;
  }

  /**
   * Takes its own reference to the buffer, released once the buffer is read or the pipe closed.
   */
  public void addContent(ByteBuf content)
  {
    boolean full = false;
    mLock.lock();
    try
    {
      // An empty buffer is neither retained nor queued, so it never wakes a reader with nothing to
      // read.
      if (mClosed || !content.isReadable())
      {
        return;
      }
      // The pipe now holds its own reference, so the caller may release its reference.
      mBuffers.addLast(content.retain());
      mBuffered += content.readableBytes();
      if (!mFull && mBuffered > MAX_BUFFERED)
      {
        mFull = true;
        full = true;
      }
      mChanged.signalAll();
    }
    finally
    {
      mLock.unlock();
    }
    // Called outside the lock, so the handler runs without holding the pipe's lock.
    if (full)
    {
      mHandler.bufferFull();
    }
  }

  public void finishWrite()
  {
    mLock.lock();
    try
    {
      // After this, a read on an empty queue returns at once with writer index 0, which marks the
      // end of the file.
      mFinished = true;
      mChanged.signalAll();
    }
    finally
    {
      mLock.unlock();
    }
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
    boolean available = false;
    mLock.lock();
    try
    {
      // The deadline is computed once, so spurious wakeups do not extend the total wait. For
      // example, with a 5000 ms timeout, the read fails after 5 s with no data, no finish and no
      // close.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(mTimeoutMillis);
      while (mBuffers.isEmpty() && !mFinished && !mClosed)
      {
        long left = deadline - System.nanoTime();
        if (left <= 0)
        {
          return promise.setFailure(new VfsError(new IOException("Timed out waiting for data")));
        }
        mChanged.awaitNanos(left);
      }
      // Reader and writer index go back to 0, so the writer index counts only this read's bytes.
      buffer.clear();
      while (buffer.writerIndex() < length && !mBuffers.isEmpty())
      {
        ByteBuf head = mBuffers.peekFirst();
        // For example, with length 10 and a head holding 6 bytes, all 6 are copied and the head is
        // released; the next head gives 4 and keeps its rest.
        int count = (int) Math.min(length - buffer.writerIndex(), head.readableBytes());
        buffer.writeBytes(head, count);
        mBuffered -= count;
        if (!head.isReadable())
        {
          mBuffers.removeFirst().release();
        }
      }
      mPosition += buffer.writerIndex();
      // For example, with 4.5 MiB buffered the flag was set; a 1 MiB read leaves 3.5 MiB, which
      // clears it.
      if (mFull && mBuffered <= MAX_BUFFERED)
      {
        mFull = false;
        available = true;
      }
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag that awaitNanos cleared.
      Thread.currentThread().interrupt();
      return promise.setFailure(new VfsError(e));
    }
    finally
    {
      mLock.unlock();
    }
    if (available)
    {
      mHandler.bufferAvailable();
    }
    return promise.setSuccess(null);
  }

  /**
   * The length announced by the sender.
   */
  @Override
  public long size()
  {
    return mSize;
  }

  @Override
  public void seek(long position) throws VfsError
  {
    // The only seek allowed is to the current position, which does nothing; for example, seek(0)
    // before any read succeeds.
    if (position != mPosition)
    {
      throw new VfsError(new IOException("A pipe cannot seek"));
    }
  }

  @Override
  public long getCurrentSeek()
  {
    return mPosition;
  }

  @Override
  public Future<IoStats, VfsError> close()
  {
    mLock.lock();
    try
    {
      // Later addContent calls are ignored, and waiting reads wake and return with an empty
      // buffer.
      mClosed = true;
      while (!mBuffers.isEmpty())
      {
        mBuffers.removeFirst().release();
      }
      mBuffered = 0;
      mChanged.signalAll();
      return new VfsPromise<IoStats>().setSuccess(new IoStats(mPosition));
    }
    finally
    {
      mLock.unlock();
    }
  }
}
