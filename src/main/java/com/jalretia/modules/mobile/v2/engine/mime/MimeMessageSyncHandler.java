package com.jalretia.modules.mobile.v2.engine.mime;

import javax.mail.internet.MimeMessage;

/**
 * Gives one reader at a time access to a MIME message, whose parsed parts are not safe to walk
 * from several threads.
 */
public class MimeMessageSyncHandler
{
  private final MimeMessage mMimeMessage;

  public MimeMessageSyncHandler(MimeMessage mimeMessage)
  {
    mMimeMessage = mimeMessage;
  }

  synchronized <T> T read(Reader<T> reader) throws Exception
  {
    return reader.read(mMimeMessage);
  }

  interface Reader<T>
  {
    T read(MimeMessage mimeMessage) throws Exception;
  }
}
