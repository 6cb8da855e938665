package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.jalretia.lib.ZEUtils;
import java.net.URLConnection;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * The content type to give a downloaded attachment: the one its part declares, without
 * parameters, or one guessed from its file name when it declares none or only a generic one.
 */
public class ContentTypeGetter
{
  private static final String GENERIC = "application/octet-stream";

  public String getContentType(Part part) throws MessagingException
  {
    String declared = null;
    try
    {
      declared = part.getContentType() == null ? null : new ContentType(part.getContentType()).getBaseType();
    }
    catch (MessagingException invalid)
    {
    }
    if (declared != null && !declared.isEmpty() && !GENERIC.equalsIgnoreCase(declared))
    {
      return declared.toLowerCase();
    }
    String fileName = ZEUtils.getFileName(part);
    String guessed = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
    return guessed != null ? guessed : GENERIC;
  }
}
