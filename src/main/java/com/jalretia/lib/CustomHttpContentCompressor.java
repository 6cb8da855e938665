/*
 * Netty HTTP compressor with level 5, a 10-bit window, memory level 5 and a 1 MiB (1,048,576-byte)
 * size threshold.
 */
package com.jalretia.lib;

import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentEncoder;
import io.netty.handler.codec.http.HttpResponse;

public class CustomHttpContentCompressor extends HttpContentCompressor
{
  private static final int COMPRESSION_LEVEL = 5;
  private static final int WINDOWS_BITS = 10;
  private static final int MEM_LEVEL = 5;
  private static final int CONTENT_SIZE_THRESHOLD = 1024 * 1024;
  
  public CustomHttpContentCompressor()
  {
    super(COMPRESSION_LEVEL, WINDOWS_BITS, MEM_LEVEL, CONTENT_SIZE_THRESHOLD);
  }
  
  @Override
  protected HttpContentEncoder.Result beginEncode(HttpResponse httpResponse, String acceptEncoding) throws Exception
  {
    // Only responses that also carry their body as HttpContent are compressed; returning null
    // tells Netty to pass others through unencoded.
    if (!HttpContent.class.isAssignableFrom(httpResponse.getClass()))
    {
      return null;
    }
    return super.beginEncode(httpResponse, acceptEncoding);
  }
}
