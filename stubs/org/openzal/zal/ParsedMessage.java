/*
 * Stand-in for the host mail server's ZAL layer: ParsedMessage, a MIME message (JavaMail) read for
 * storing: its raw bytes, parts, subject, addresses and the start of its text.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParsedMessage
{
  private static final int sFragmentLength = 150;

  private final MimeMessage     mMimeMessage;
  private final List<MPartInfo> mParts;

  /**
   * The indexAttachments flag is taken but ignored, so this stub only lists the parts; in the host
   * server's ParsedMessage the flag decides whether the text of attachments is extracted for the
   * search index.
   */
  public ParsedMessage(MimeMessage mimeMessage, boolean indexAttachments)
  {
    mMimeMessage = mimeMessage;
    try
    {
      mParts = MPartInfo.partsOf(mimeMessage);
    }
    catch (MessagingException | IOException e)
    {
      throw new ZimbraException("unable to parse message", e);
    }
  }

  public MimeMessage getMimeMessage()
  {
    return mMimeMessage;
  }

  public List<MPartInfo> getMessageParts()
  {
    return mParts;
  }

  public boolean hasAttachments()
  {
    for (MPartInfo part : mParts)
    {
      if (Part.ATTACHMENT.equals(part.getDisposition()) || part.getContentTypeParameter("name") != null)
      {
        return true;
      }
    }
    return false;
  }

  byte[] getRawData()
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      mMimeMessage.writeTo(out);
      return out.toByteArray();
    }
    catch (MessagingException | IOException e)
    {
      throw new ZimbraException("unable to write message", e);
    }
  }

  String getSubject()
  {
    try
    {
      return mMimeMessage.getSubject();
    }
    catch (MessagingException e)
    {
      return null;
    }
  }

  String getSender()
  {
    try
    {
      Address[] from = mMimeMessage.getFrom();
      return from == null || from.length == 0 ? null : from[0].toString();
    }
    catch (MessagingException e)
    {
      return null;
    }
  }

  String getRecipients()
  {
    try
    {
      List<String> recipients = new ArrayList<String>();
      for (RecipientType type : new RecipientType[]{RecipientType.TO, RecipientType.CC})
      {
        Address[] addresses = mMimeMessage.getRecipients(type);
        if (addresses != null)
        {
          for (Address address : addresses)
          {
            recipients.add(address.toString());
          }
        }
      }
      return recipients.isEmpty() ? null : String.join(", ", recipients);
    }
    catch (MessagingException e)
    {
      return null;
    }
  }

  /**
   * The first characters of the first text part.
   */
  String getFragment()
  {
    for (MPartInfo part : mParts)
    {
      if (part.getContentType().equals("text/plain") && !Part.ATTACHMENT.equals(part.getDisposition()))
      {
        try
        {
          String text = part.getMimePart().getContent().toString().trim().replaceAll("\\s+", " ");
          return text.length() > sFragmentLength ? text.substring(0, sFragmentLength) : text;
        }
        catch (MessagingException | IOException e)
        {
          return "";
        }
      }
    }
    return "";
  }
}
