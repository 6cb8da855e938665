package com.jalretia.lib.license;

/**
 * The bytes of a license as it was uploaded: a signature line, a newline, then the JSON body.
 */
public class RawLicense
{
  public final byte[] data;

  public RawLicense(byte[] data)
  {
    this.data = data;
  }
}
