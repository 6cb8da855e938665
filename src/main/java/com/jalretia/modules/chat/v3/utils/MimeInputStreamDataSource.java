package com.jalretia.modules.chat.v3.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

/**
 * A mail attachment read from a stream, such as an image embedded in an email. The stream is read
 * whole the first time the content is asked for and then closed, so the attachment can be read
 * any number of times; the content type comes from the file name.
 */
public class MimeInputStreamDataSource implements DataSource
{
  private final InputStream mInputStream;
  private final String      mName;
  private byte[]            mContent;

  public MimeInputStreamDataSource(InputStream inputStream, String name)
  {
    mInputStream = inputStream;
    mName = name;
    mContent = null;
  }

  @Override
  public synchronized InputStream getInputStream() throws IOException
  {
    if( mContent == null )
    {
      try
      {
        mContent = IOUtils.toByteArray(mInputStream);
      }
      finally
      {
        mInputStream.close();
      }
    }
    return new ByteArrayInputStream(mContent);
  }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("Read only data source " + mName);
  }

  @Override
  public String getContentType()
  {
    final String contentType = URLConnection.guessContentTypeFromName(mName);
    return contentType == null ? "application/octet-stream" : contentType;
  }

  @Override
  public String getName()
  {
    return mName;
  }
}
