package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

/**
 * An attachment listed in a 2.5 email (nothing reads its name, display name, size or method).
 */
public class MailAttachment
{
  public MailAttachment(String attName, String displayName, Integer attSize, Integer attMethod)
  {
  }
}
