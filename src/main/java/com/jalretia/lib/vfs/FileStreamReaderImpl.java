package com.jalretia.lib.vfs;

import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FileStreamReader over an InputStream that is opened on the first read. Reads run on the
 * activity manager. A seek back to where the first read started rewinds the stream; any other seek
 * opens the stream again and skips to the position.
 */
public class FileStreamReaderImpl implements FileStreamReader
{
  /**
   * Opens the stream to read; called again when a seek cannot rewind.
   */
  public interface InputStreamProvider
  {
    InputStream open() throws VfsError;
  }

  private final ActivityManager     mActivityManager;
  private final InputStreamProvider mProvider;
  private InputStream               mStream;
  private long                      mPosition;

  public FileStreamReaderImpl(ActivityManager activityManager, InputStreamProvider provider)
  {
    mActivityManager = activityManager;
    mProvider = provider;
    mStream = null;
    mPosition = 0;
  }

  private InputStream stream() throws VfsError
  {
    if (mStream == null)
    {
      InputStream in = mProvider.open();
      mStream = in.markSupported() ? in : new BufferedInputStream(in);
    }
    return mStream;
  }

  @Override
  public Future<Void, VfsError> read(ByteBuf buffer)
  {
    return read(buffer, buffer.capacity());
  }

  @Override
  public Future<Void, VfsError> read(final ByteBuf buffer, final long length)
  {
    final VfsPromise<Void> promise = new VfsPromise<>();
    if (length < 0 || length > buffer.capacity())
    {
      return promise.setFailure(new VfsError(new IllegalArgumentException("Invalid read length " + length)));
    }
    mActivityManager.addActivity(() -> {
      synchronized (FileStreamReaderImpl.this)
      {
        try
        {
          InputStream in = stream();
          // The start of the stream is marked for as many bytes as the first read takes, so a
          // seek back to 0 right after it does not need to open the stream again.
          if (mPosition == 0)
          {
            in.mark((int) length);
          }
          buffer.clear();
          int read = 0;
          while (read < length)
          {
            int count = buffer.writeBytes(in, (int) length - read);
            if (count < 0)
            {
              break;
            }
            read += count;
          }
          mPosition += read;
          promise.setSuccess(null);
        }
        catch (Exception e)
        {
          promise.setFailure(VfsError.wrapIfNeeded(e));
        }
      }
    });
    return promise;
  }

  /**
   * The size is not known from the stream alone; readers that know it override this.
   */
  @Override
  public long size() throws VfsError
  {
    return -1;
  }

  @Override
  public synchronized void seek(long position) throws VfsError
  {
    if (position == mPosition)
    {
      return;
    }
    try
    {
      InputStream in = stream();
      try
      {
        in.reset();
      }
      catch (IOException markLost)
      {
        in.close();
        mStream = null;
        in = stream();
      }
      skipFully(in, position);
      mPosition = position;
    }
    catch (IOException e)
    {
      throw new VfsError(e);
    }
  }

  private static void skipFully(InputStream in, long count) throws IOException
  {
    long left = count;
    while (left > 0)
    {
      long skipped = in.skip(left);
      if (skipped <= 0)
      {
        if (in.read() < 0)
        {
          throw new IOException("Cannot seek past the end of the stream");
        }
        skipped = 1;
      }
      left -= skipped;
    }
  }

  @Override
  public synchronized long getCurrentSeek()
  {
    return mPosition;
  }

  @Override
  public synchronized Future<IoStats, VfsError> close()
  {
    VfsPromise<IoStats> promise = new VfsPromise<>();
    try
    {
      if (mStream != null)
      {
        mStream.close();
      }
      return promise.setSuccess(new IoStats(mPosition));
    }
    catch (IOException e)
    {
      return promise.setFailure(new VfsError(e));
    }
  }
}
