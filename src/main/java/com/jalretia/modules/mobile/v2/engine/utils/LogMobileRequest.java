/*
 * Passes a request stream through unchanged while keeping a copy of its first bytes for logging.
 * Both read methods keep copying until the kept size exceeds maxRequestSize by one, so at most
 * maxRequestSize plus one bytes are held and isTruncated can tell that a stream went past the
 * limit.
 */
package com.jalretia.modules.mobile.v2.engine.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LogMobileRequest extends InputStream
{
  private final InputStream    mInputStream;
  private final int            mMaxRequestSize;
  private final ByteArrayOutputStream mData;
  private       boolean        mEOF;

  public LogMobileRequest(final InputStream inputStream, final int maxRequestSize)
  {
    mInputStream = inputStream;
    mMaxRequestSize = maxRequestSize;
    mData = new ByteArrayOutputStream();
    mEOF = false;
  }

  @Override
  public int read() throws IOException
  {
    int b = mInputStream.read();
    // Only this single-byte read updates the end-of-stream flag; the array read leaves it
    // unchanged.
    mEOF = (b == -1);
    if(b >= 0 && mData.size() <= mMaxRequestSize)
    {
      mData.write((byte) (b & 0xff));
    }
    return b;
  }

  @Override
  public int read(final byte[] buffer, final int offset, final int length) throws IOException
  {
    // IOUtils.read keeps reading until length bytes arrive or the stream ends, and returns 0 at
    // end of stream, which is turned into the -1 that callers expect. A request with length 0 also
    // returns -1.
    int size = IOUtils.read(mInputStream, buffer, offset, length);
    if(size == 0)
    {
      return -1;
    }
    if(mData.size() <= mMaxRequestSize)
    {

      // With a limit of 100, 90 bytes already kept and 30 bytes read, only 11 are copied, one past
      // the limit, so isTruncated turns true.
      int minSize = Math.min(size - 1,  mMaxRequestSize - mData.size()) + 1;
      mData.write(buffer, offset, minSize);
    }
    return size;
  }

  public boolean isTruncated()
  {
    return mData.size() > mMaxRequestSize;
  }

  public byte[] getRequest()
  {
    return mData.toByteArray();
  }

  public int getSize()
  {
    return mData.size();
  }

  public boolean isEOF()
  {
    return mEOF;
  }
}
