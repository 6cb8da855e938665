package com.jalretia.sproxyd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * The body of a response, as a stream that closes the response when it is closed. A response
 * without a body gives an empty stream.
 */
class InputStreamWrapper extends FilterInputStream
{
  private final CloseableHttpResponse response;

  private InputStreamWrapper(InputStream body, CloseableHttpResponse response)
  {
    super(body);
    this.response = response;
  }

  static InputStreamWrapper of(CloseableHttpResponse response) throws IOException
  {
    InputStream body = response.getEntity() == null
        ? InputStream.nullInputStream()
        : response.getEntity().getContent();
    return new InputStreamWrapper(body, response);
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      super.close();
    }
    finally
    {
      response.close();
    }
  }
}
