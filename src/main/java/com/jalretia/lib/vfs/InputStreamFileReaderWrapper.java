/*
 * Serves InputStream reads from one CHUNK_SIZE buffer that fill() refills from the reader whenever
 * it is drained, waiting on each read. Reader failures come out as IOExceptions through
 * toIOException.
 */
package com.jalretia.lib.vfs;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a FileStreamReader. Closing the stream closes the reader.
 */
public class InputStreamFileReaderWrapper extends InputStream
{
  private static final int CHUNK_SIZE = 8192;

  private final FileStreamReader mReader;
  private final ByteBuf          mBuffer;
  /**
   * Once set, fill() returns false without asking the reader again.
   */
  private boolean                mEof;
  private boolean                mClosed;

  public InputStreamFileReaderWrapper(FileStreamReader reader)
  {
    mReader = reader;
    mBuffer = Unpooled.buffer(CHUNK_SIZE);
    mBuffer.writerIndex(0);
    mEof = false;
    mClosed = false;
  }

  /**
   * Reads the next chunk when the current one is consumed; false at the end of the file.
   */
  private boolean fill() throws IOException
  {
    if (mBuffer.isReadable())
    {
      return true;
    }
    if (mEof)
    {
      return false;
    }
    try
    {
      mReader.read(mBuffer).syncAndGet();
    }
    catch (VfsError error)
    {
      throw error.toIOException();
    }
    // A read that leaves the writer index at 0 brought no bytes, and that is taken as the end of
    // the file.
    if (mBuffer.writerIndex() == 0)
    {
      mEof = true;
      return false;
    }
    return true;
  }

  @Override
  public int read() throws IOException
  {
    if (!fill())
    {
      return -1;
    }
    return mBuffer.readByte() & 0xff;
  }

  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException
  {
    if (length == 0)
    {
      return 0;
    }
    if (!fill())
    {
      return -1;
    }
    // Returns at most what is left of the current chunk, so a call can return fewer bytes than
    // asked even before the end.
    int count = Math.min(length, mBuffer.readableBytes());
    mBuffer.readBytes(bytes, offset, count);
    return count;
  }

  @Override
  public int available()
  {
    // Counts only the bytes already buffered, not what is left in the file.
    return mBuffer.readableBytes();
  }

  @Override
  public void close() throws IOException
  {
    if (mClosed)
    {
      return;
    }
    // Set before the reader is closed, so a close that fails is not tried again.
    mClosed = true;
    try
    {
      mReader.close().syncAndGet();
    }
    catch (VfsError error)
    {
      throw error.toIOException();
    }
  }
}
