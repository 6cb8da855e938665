package com.jalretia.lib.license;

/**
 * The bytes of an ISP renewal, laid out like a license. Empty when there is no renewal.
 */
public class RawRenewLicense extends RawLicense
{
  public RawRenewLicense()
  {
    this(new byte[0]);
  }

  public RawRenewLicense(byte[] data)
  {
    super(data);
  }
}
