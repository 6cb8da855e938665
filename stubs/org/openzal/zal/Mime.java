/*
 * Stand-in for the host mail server's ZAL layer: the host's Mime, helpers over JavaMail messages.
 * Parts are named as MPartInfo names them ("" the message, "1", "2.1" ...). expandMessage turns
 * the uuencoded files of a plain-text message into attachments of a multipart/mixed copy.
 */
package org.openzal.zal;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mime
{
  private static final Pattern sUuencoded =
    Pattern.compile("(?m)^begin [0-7]{3,4} ([^\\r\\n]+)\\r?\\n(.*?)^end\\s*$", Pattern.DOTALL);

  public static List<MPartInfo> getParts(MimeMessage message) throws MessagingException, IOException
  {
    return MPartInfo.partsOf(message);
  }

  /*
   * The part of that name, null where the message has none.
   */
  public static MimePart getMimePart(MimeMessage message, String partName) throws MessagingException, IOException
  {
    for (MPartInfo part : MPartInfo.partsOf(message))
    {
      if (part.getPartName().equals(partName == null ? "" : partName))
      {
        return part.getMimePart();
      }
    }
    return null;
  }

  /*
   * The content of the part as a multipart of the given content type; null where it isn't one.
   */
  public static MimeMultipart getMultipartContent(MimePart part, String contentType) throws MessagingException, IOException
  {
    Object content = part.getContent();
    if (content instanceof MimeMultipart)
    {
      return (MimeMultipart) content;
    }
    if (!contentType.toLowerCase().contains("multipart/"))
    {
      return null;
    }
    InputStream raw = part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream() : ((MimeBodyPart) part).getRawInputStream();
    return new MimeMultipart(new ByteArrayDataSource(raw, contentType));
  }

  public static MimeMessage expandMessage(MimeMessage message) throws MessagingException, IOException
  {
    if (!message.isMimeType("text/plain") || !(message.getContent() instanceof String))
    {
      return message;
    }
    String text = (String) message.getContent();
    Matcher matcher = sUuencoded.matcher(text);
    if (!matcher.find())
    {
      return message;
    }
    MimeMultipart multipart = new MimeMultipart("mixed");
    StringBuilder body = new StringBuilder();
    int last = 0;
    do
    {
      body.append(text, last, matcher.start());
      last = matcher.end();
      byte[] encoded = matcher.group().getBytes(StandardCharsets.ISO_8859_1);
      InputStream decoded = MimeUtility.decode(new ByteArrayInputStream(encoded), "uuencode");
      MimeBodyPart attachment = new MimeBodyPart();
      attachment.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(decoded, "application/octet-stream")));
      attachment.setFileName(matcher.group(1).trim());
      attachment.setDisposition(javax.mail.Part.ATTACHMENT);
      multipart.addBodyPart(attachment);
    }
    while (matcher.find());
    body.append(text.substring(last));
    MimeBodyPart textPart = new MimeBodyPart();
    textPart.setText(body.toString(), "utf-8");
    multipart.addBodyPart(textPart, 0);

    MimeMessage expanded = new MimeMessage(message);
    expanded.setContent(multipart);
    expanded.saveChanges();
    return expanded;
  }
}
