/*
 * Feeds each buffer into a GZIPOutputStream whose sink is an inner OutputStream. That sink
 * forwards every compressed chunk to the destination writer, waits on it and adds its length to
 * mCompressedLength. mUncompressedLength counts input bytes, and close puts both totals into the
 * WriteInfo it returns. A destination failure is kept in mError so that the caller sees it rather
 * than the IOException that carried it out through the gzip stream.
 */
package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses what it is given with gzip and writes the result through another writer. close()
 * reports the compressed length as written and the given length as the length before compression.
 */
public class GzipStreamWriter implements FileStreamWriter
{
  private final FileStreamWriter mDestination;
  private GZIPOutputStream       mStream;
  private long                   mCompressedLength;
  private long                   mUncompressedLength;
  /**
   * Set by the inner stream when the destination fails; failure() reports it in preference to the
   * IOException.
   */
  private VfsError               mError;

  public GzipStreamWriter(FileStreamWriter destination)
  {
    mDestination = destination;
    mStream = null;
    mCompressedLength = 0;
    mUncompressedLength = 0;
    mError = null;
  }

  /**
   * The gzip header is written with the first data, not when the writer is built.
   */
  private GZIPOutputStream stream() throws IOException
  {
    if (mStream == null)
    {
      mStream = new GZIPOutputStream(new OutputStream()
      {
        @Override
        public void write(int b) throws IOException
        {
          write(new byte[]{ (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException
        {
          try
          {
            mDestination.write(Unpooled.copiedBuffer(bytes, offset, length)).syncAndGet();
            mCompressedLength += length;
          }
          catch (VfsError error)
          {
            mError = error;
            // OutputStream can only throw IOException, so the VfsError travels as one, and the
            // original stays in mError.
            throw error.toIOException();
          }
        }
      });
    }
    return mStream;
  }

  private VfsError failure(IOException e)
  {
    return mError != null ? mError : new VfsError(e);
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    // The bytes sent to the destination during this call are the difference from this value. The
    // deflater can hold data back, so a write may report 0, and the bytes go out in later writes
    // or at close.
    long before = mCompressedLength;
    try
    {
      int length = buffer.readableBytes();
      // getBytes leaves the buffer's reader index where it was.
      buffer.getBytes(buffer.readerIndex(), stream(), length);
      mUncompressedLength += length;
      return promise.setSuccess(new WriteInfoImpl(mCompressedLength - before));
    }
    catch (IOException e)
    {
      return promise.setFailure(failure(e));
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
      // Closing the gzip stream flushes the deflater and writes the trailer through the
      // destination. If nothing was ever written, stream() creates the stream here, so the file
      // still gets a gzip header and trailer.
      stream().close();
      WriteInfo info = mDestination.close().syncAndGet();
      return promise.setSuccess(new WriteInfoImpl(mCompressedLength, info.isNew())
        .setLengthBeforeCompression(mUncompressedLength));
    }
    catch (IOException e)
    {
      // The destination is still closed and its own failure ignored, so the reported error is the
      // one from compressing.
      try
      {
        mDestination.close().syncAndGet();
      }
      catch (VfsError ignored)
      {
      }
      return promise.setFailure(failure(e));
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }
}
