/*
 * Turns OutputStream writes into synchronous writer calls, waiting on each future and rethrowing a
 * VfsError as an IOException.
 */
package com.jalretia.lib.vfs;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream over a FileStreamWriter. Closing the stream closes the writer, once.
 */
public class OutputStreamFileWriterWrapper extends OutputStream
{
  private final FileStreamWriter mWriter;
  private boolean                mClosed;

  public OutputStreamFileWriterWrapper(FileStreamWriter writer)
  {
    mWriter = writer;
    mClosed = false;
  }

  @Override
  public void write(int b) throws IOException
  {
    write(new byte[]{ (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException
  {
    // An empty write sends nothing to the writer.
    if (length == 0)
    {
      return;
    }
    try
    {
      // The bytes are copied into a new buffer, so the caller may reuse its array once this
      // returns.
      mWriter.write(Unpooled.copiedBuffer(bytes, offset, length)).syncAndGet();
    }
    catch (VfsError error)
    {
      throw error.toIOException();
    }
  }

  @Override
  public void close() throws IOException
  {
    if (mClosed)
    {
      return;
    }
    // Set before closing, so a close that failed is not repeated.
    mClosed = true;
    try
    {
      mWriter.close().syncAndGet();
    }
    catch (VfsError error)
    {
      throw error.toIOException();
    }
  }
}
