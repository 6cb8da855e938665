package com.jalretia.modules.mobile.v2.as.parsers;

/**
 * When the device wants email content as MIME: never, for S/MIME messages only, or always.
 */
public enum MimeSupport
{
  Never,
  OnlySMIME,
  AlwaysMIME;

  public static MimeSupport fromCode(int code)
  {
    switch (code)
    {
      case 1:
        return OnlySMIME;
      case 2:
        return AlwaysMIME;
      default:
        return Never;
    }
  }
}
