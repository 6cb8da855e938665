package com.jalretia.lib;

import javax.mail.internet.MimeMessage;

/**
 * A mail ready to be sent by EmailTransport.
 */
public class EmailMessage
{
  /**
   * Sent as the X-Priority header: 1 high, 3 normal.
   */
  public enum Priority
  {
    HIGH("1"),
    NORMAL("3");

    private final String mHeaderValue;

    Priority(String headerValue)
    {
      mHeaderValue = headerValue;
    }

    public String getHeaderValue()
    {
      return mHeaderValue;
    }
  }

  private final MimeMessage mMimeMessage;

  public EmailMessage(MimeMessage mimeMessage)
  {
    mMimeMessage = mimeMessage;
  }

  public MimeMessage getMimeMessage()
  {
    return mMimeMessage;
  }
}
