package com.jalretia.modules.mobile.v2.as.events.types;

/**
 * Where a resolved recipient was found.
 */
public enum RecipientType
{
  GlobalAddressList(1);

  private final int mCode;

  RecipientType(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
