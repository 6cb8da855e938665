/*
 * Reads a message's subject, plain-text body and HTML body while holding the lock of its
 * MimeMessageSyncHandler. The public extract hands the private one to the handler. That one walks
 * the part tree through collect and keeps the first text part of each kind found outside
 * attachments. It then builds the missing body from the other with the injected parsers.
 */
package com.jalretia.modules.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.engine.html.HtmlParser;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * Reads the subject and the text bodies of a message. The first text/plain and text/html parts
 * outside attachments are taken; a missing one is derived from the other.
 */
public class MimeTextExtractor
{
  /**
   * The subject and both bodies of a message.
   */
  public static class MimeText
  {
    public final String subject;
    public final String plainText;
    public final String htmlText;

    public MimeText(String subject, String plainText, String htmlText)
    {
      this.subject = subject;
      this.plainText = plainText;
      this.htmlText = htmlText;
    }
  }

  private final HtmlParser      mHtmlParser;
  private final PlainTextParser mPlainTextParser;

  @Inject
  public MimeTextExtractor(HtmlParser htmlParser, PlainTextParser plainTextParser)
  {
    mHtmlParser = htmlParser;
    mPlainTextParser = plainTextParser;
  }

  public MimeText extract(MimeMessageSyncHandler handler) throws MessagingException, IOException
  {
    try
    {
      // The method reference binds to the private overload that takes a MimeMessage. Reader.read
      // may throw any Exception. The three kinds this method declares pass through unchanged, and
      // any other checked exception is wrapped in a MessagingException with the same message.
      return handler.read(this::extract);
    }
    catch (MessagingException | IOException | RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new MessagingException(e.getMessage(), e);
    }
  }

  private MimeText extract(MimeMessage mimeMessage) throws MessagingException, IOException
  {
    // Slot 0 takes the plain text and slot 1 the HTML; a slot stays null when collect finds no
    // matching part.
    String[] bodies = new String[2];
    collect(mimeMessage, bodies);
    String plain = bodies[0];
    String html = bodies[1];
    // Plain text is derived before HTML, so a message with only an HTML body keeps that HTML as
    // sent. With neither body, plain becomes "" and the HTML is built from that empty text.
    if (plain == null && html != null)
    {
      plain = mHtmlParser.HTML2plainText(html);
    }
    if (plain == null)
    {
      plain = "";
    }
    if (html == null)
    {
      html = mPlainTextParser.plainText2HTML(plain);
    }
    String subject = mimeMessage.getSubject();
    return new MimeText(subject == null ? "" : subject, plain, html);
  }

  private void collect(Part part, String[] bodies) throws MessagingException, IOException
  {
    // An attachment is skipped together with everything under it. Parts are visited depth first,
    // in order, and a filled slot is never overwritten. In a multipart/alternative holding
    // text/plain then text/html, both slots fill, and a later text/plain is ignored.
    if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
    {
      return;
    }
    if (part.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        BodyPart child = multipart.getBodyPart(i);
        collect(child, bodies);
      }
    }
    else if (part.isMimeType("text/plain") && bodies[0] == null)
    {
      bodies[0] = readText(part);
    }
    else if (part.isMimeType("text/html") && bodies[1] == null)
    {
      bodies[1] = readText(part);
    }
  }

  static String readText(Part part) throws MessagingException, IOException
  {
    // Text parts usually yield a String here; any other content is read from the part's input
    // stream as UTF-8.
    Object content = part.getContent();
    if (content instanceof String)
    {
      return (String) content;
    }
    try (InputStream stream = part.getInputStream())
    {
      return IOUtils.toString(stream, StandardCharsets.UTF_8);
    }
  }
}
