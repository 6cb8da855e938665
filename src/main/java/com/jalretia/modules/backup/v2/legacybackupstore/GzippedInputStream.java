/*
 * Wraps an input stream and produces its gzip-compressed form on read. The output is a fixed
 * 10-byte header, raw deflate data, and an 8-byte trailer holding the CRC32 and the input size.
 * fill_buffer does the work: it writes the header once, then pulls source data in 64 KiB chunks
 * into the Deflater, updating the CRC, until the destination range is full or compression ends.
 * The trailer is written only when it fits, so it may come on a later call. Once the trailer has
 * been written, reads return -1.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.google.common.annotations.VisibleForTesting;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GzippedInputStream extends InputStream {

  private final InputStream mInputStream;

  /**
   * nowrap=true makes the Deflater emit raw deflate data with no zlib wrapper, so the gzip header
   * and trailer are added by hand.
   */
  private final Deflater mDeflater;

  private static final int GZIP_MAGIC = 0x8b1f;

  protected CRC32 mCrc = new CRC32();

  public GzippedInputStream(InputStream inputStream)
  {
    // Uses compression level 3 by default.
    this(inputStream, 3);
  }

  public GzippedInputStream(InputStream inputStream, int level)
  {
    mInputStream = inputStream;

    mDeflater = new Deflater(level, true);
    mCrc.reset();

    mDeflaterInputBuffer = new byte[64 * 1024];
  }

  private static final int TRAILER_SIZE = 8;

  private static final int HEADER_SIZE = 10;

  /**
   * The header leaves MTIME, XFLG and OS all zero, with no optional fields, so the output is
   * always exactly HEADER_SIZE bytes long.
   */
  private static final byte GZIP_HEADER[] = {
      // Magic number (short)
      (byte) 0x1f, (byte) 0x8b,
      // Compression method (CM)
      Deflater.DEFLATED,
      // Flags (FLG)
      0,
      // Modification time MTIME (int)
      0, 0, 0, 0,
      // Extra flags (XFLG)
      0,
      // Operating system (OS)
      0
  };

  private final byte[] mDeflaterInputBuffer;

  private boolean mFinished = false;
  private boolean mFirst = true;

  // length is the end index in destination, not a byte count
  @VisibleForTesting
  public int fill_buffer(final byte[] destination, int offset, final int length) throws IOException
  {
    if (mFinished)
    {
      return -1;
    }

    int written = 0;
    if (mFirst)
    {
      mFirst = false;
      // Written without checking for room, so the first call must leave at least HEADER_SIZE bytes
      // between offset and length.
      System.arraycopy(GZIP_HEADER, 0, destination, offset, HEADER_SIZE);
      offset+=HEADER_SIZE;
      written+=HEADER_SIZE;
    }

    while (
        (offset < length) &&
        (mDeflater.finished() == false)
        )
    {
      if(mDeflater.needsInput())
      {
        // End of the source (-1) calls finish, and the following deflate calls flush the remaining
        // compressed output.
        final int read = mInputStream.read(mDeflaterInputBuffer);
        if ( read < 0 )
        {
          mDeflater.finish();
        }
        else
        {
          mDeflater.setInput(
              mDeflaterInputBuffer,
              0,
              read);
          mCrc.update(mDeflaterInputBuffer, 0, read);
        }
      }
      // deflate may return 0 when it needs more input; the loop then goes round again to refill
      // it.
      int num_written_bytes = mDeflater.deflate(
          destination,
          offset,
          length - offset
      );
      offset+=num_written_bytes;
      written+=num_written_bytes;
    }

    // If fewer than 8 bytes remain, the trailer is skipped for now. On the next call the while
    // loop is skipped because compression is finished, and the trailer is written then.
    if ((mDeflater.finished()) && (offset+TRAILER_SIZE <= length))
    {
      mFinished = true;
      System.arraycopy(getTrailer(), 0, destination, offset, TRAILER_SIZE);
      written+=TRAILER_SIZE;
    }

    return written;
  }

  private byte[] getTrailer() throws IOException
  {
    ByteBuf buffer = Unpooled.buffer(TRAILER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    // Both trailer fields are little-endian, as gzip requires. The byte count is truncated to int,
    // giving the input size modulo 2^32.
    buffer.writeInt((int) mCrc.getValue());
    buffer.writeInt((int) mDeflater.getBytesRead());
    return buffer.array();
  }

  @Override
  public int read() throws IOException {
    // Single-byte reads are not supported, so callers must use the array forms.
    throw new RuntimeException();
  }


  @Override
  public int read(final byte[] buffer, final int offset, final int length) throws IOException
  {
    // Converts a count into an end index. For example, read(buf, 4, 100) becomes fill_buffer(buf,
    // 4, 104) and writes into buf[4..103].
    return fill_buffer(buffer,offset,offset + length);
  }

  @Override
  public int read(byte[] buffer) throws IOException
  {
    return read(buffer,0,buffer.length);
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      mInputStream.close();
    }
    finally
    {
      // The Deflater's native resources are released even if closing the source throws.
      mDeflater.end();
    }
  }
}
