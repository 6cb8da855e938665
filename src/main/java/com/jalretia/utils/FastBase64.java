package com.jalretia.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 as MIME and key files use it, on top of java.util.Base64.
 */
public class FastBase64
{
  /**
   * Line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decode(String encoded)
  {
    return Base64.getMimeDecoder().decode(encoded);
  }

  /**
   * Writes len bytes from off, as MIME base64 (76-character lines ended by CRLF) when lineSep is
   * set, on one line otherwise.
   */
  public static void encodeToStream(byte[] data, int off, int len, boolean lineSep, OutputStream os) throws IOException
  {
    byte[] slice = Arrays.copyOfRange(data, off, off + len);
    os.write(lineSep ? Base64.getMimeEncoder().encode(slice) : Base64.getEncoder().encode(slice));
  }
}
