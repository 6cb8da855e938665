package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

/**
 * An attachment listed in a 2.5 email: name, display name, size and method; each may be null.
 */
public class MailAttachment
{
  private final String  mAttName;
  private final String  mDisplayName;
  private final Integer mAttSize;
  private final Integer mAttMethod;

  public MailAttachment(String attName, String displayName, Integer attSize, Integer attMethod)
  {
    mAttName = attName;
    mDisplayName = displayName;
    mAttSize = attSize;
    mAttMethod = attMethod;
  }

  public String getAttName()
  {
    return mAttName;
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  public Integer getAttSize()
  {
    return mAttSize;
  }

  public Integer getAttMethod()
  {
    return mAttMethod;
  }
}
