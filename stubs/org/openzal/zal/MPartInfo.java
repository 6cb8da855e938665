/*
 * Stand-in for the host mail server's ZAL layer: MPartInfo, one part of a MIME message with its
 * place in the tree: the top part is named "", the parts of a multipart are numbered from 1, and
 * a nested part's name is its parent's followed by "." and its number ("2.1").
 */
package org.openzal.zal;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MPartInfo
{
  private final MimePart  mPart;
  private final MPartInfo mParent;
  private final String    mPartName;

  MPartInfo(MimePart part, MPartInfo parent, String partName)
  {
    mPart = part;
    mParent = parent;
    mPartName = partName;
  }

  /**
   * The part and all the parts inside it, depth first, the part itself first.
   */
  static List<MPartInfo> partsOf(MimePart root) throws MessagingException, IOException
  {
    List<MPartInfo> parts = new ArrayList<MPartInfo>();
    collect(new MPartInfo(root, null, ""), parts);
    return parts;
  }

  private static void collect(MPartInfo info, List<MPartInfo> parts) throws MessagingException, IOException
  {
    parts.add(info);
    if (info.mPart.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) info.mPart.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        String name = info.mPartName.isEmpty() ? String.valueOf(i + 1) : info.mPartName + "." + (i + 1);
        collect(new MPartInfo((MimePart) multipart.getBodyPart(i), info, name), parts);
      }
    }
  }

  public MimePart getMimePart()
  {
    return mPart;
  }

  public MPartInfo getParent()
  {
    return mParent;
  }

  public String getPartName()
  {
    return mPartName;
  }

  /**
   * The base type, lower case ("text/plain").
   */
  public String getContentType()
  {
    try
    {
      return new ContentType(mPart.getContentType()).getBaseType().toLowerCase();
    }
    catch (Exception e)
    {
      return "text/plain";
    }
  }

  public String getContentTypeParameter(String name)
  {
    try
    {
      return new ContentType(mPart.getContentType()).getParameter(name);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String getDisposition()
  {
    try
    {
      String disposition = mPart.getDisposition();
      return disposition == null ? null : disposition.toLowerCase();
    }
    catch (MessagingException e)
    {
      return null;
    }
  }

  public String getDispositionParameter(String name)
  {
    try
    {
      String[] header = mPart.getHeader("Content-Disposition");
      if (header == null)
      {
        return null;
      }
      // The host decodes an RFC 2231 value (charset'language'text) itself, as JavaMail leaves it raw here
      ContentDisposition disposition = new ContentDisposition(header[0]);
      String[] encoded = String.valueOf(disposition.getParameter(name + "*")).split("'", 3);
      if (disposition.getParameter(name) == null && encoded.length == 3)
      {
        return URLDecoder.decode(encoded[2].replace("+", "%2B"), encoded[0]);
      }
      return disposition.getParameter(name);
    }
    catch (MessagingException | UnsupportedEncodingException e)
    {
      return null;
    }
  }
}
