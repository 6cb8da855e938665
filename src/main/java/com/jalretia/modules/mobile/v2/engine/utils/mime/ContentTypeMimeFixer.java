/*
 * Repairs malformed Content-Type headers on a MIME message and, for multipart messages, on the
 * nested body parts. fix checks the top-level header and rewrites it through fixHeader when the
 * javax.mail parser rejects it. It then checks the multipart tree with multipartAreValid and
 * rebuilds it with fixMultipart only if some part fails. Header rewriting splits the header with
 * HEADER_REGEX, normalises each attribute and keeps a media type only if it parses; if none
 * survives, the type is detected from the part's content.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.modules.mobile.utils.MobileReportBuilder;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.Mime;

public class ContentTypeMimeFixer implements MimeFixer
{
  /**
   * Each find() yields one token, and its separator (a semicolon plus whitespace, or the end of
   * input) stays outside the token group.
   */
  private static final Pattern HEADER_REGEX;

  static
  {
    StringBuilder regexBuilder = new StringBuilder();

    // Splits a Content-Type header into tokens: a media type, a key=value attribute or a bare word
    regexBuilder.append("(?<token>")
      .append("(?<type>(?<baseType>[\\S]*)[/]{1}(?<subType>.*?))")
      .append("|")
      .append("(?<attribute>(?<key>[^\\s\\=]+)[=]{1}(?<value>.*?))")
      .append("|")
      .append("(?<word>\\S+?)")
      .append(")")
      .append("(?:;\\s+?|$)");

    HEADER_REGEX = Pattern.compile(regexBuilder.toString());
  }

  private final ReportManager mReportManager;

  @Inject
  public ContentTypeMimeFixer(ReportManager reportManager)
  {
    mReportManager = reportManager;
  }

  @Override
  public MimeMessage fix(Context mobileContext, MimeMessage mimeMessage) throws MimeFixerException
  {
    try
    {
      DataHandler dh = mimeMessage.getDataHandler();

      if (dh == null)
      {
        return mimeMessage;
      }

      String header = dh.getContentType();

      if (header == null)
      {
        return mimeMessage;
      }

      // Signed multiparts are returned untouched, because rewriting any header inside them would
      // break the signature over the signed content.
      if (header.toLowerCase().contains("multipart/signed"))
      {
        return mimeMessage;
      }

      // Only the top-level header is repaired here; the multipart check below still uses the
      // original header string.
      fixHeader(mobileContext, mimeMessage, header);

      if (header.toLowerCase().contains("multipart/"))
      {
        MimeMultipart multipart = Mime.getMultipartContent(mimeMessage, header);

        if (multipart != null)
        {
          // The tree is rebuilt only when some nested part fails validation, so messages whose
          // parts all parse keep their original structure.
          if(!multipartAreValid(multipart)) {
            mimeMessage.setContent(fixMultipart(mobileContext, multipart));
            mimeMessage.saveChanges();
          }
        }
      }

      return mimeMessage;
    }
    catch (Exception exception)
    {
      throw new MimeFixerException("Unable to fix the MimeMessage's Content-Type", exception);
    }
  }

  /**
   * Any exception from the javax.mail ContentType parser counts as invalid, so for a non-null
   * header this returns false rather than throwing.
   */
  public boolean isValid(@Nonnull String header)
  {
    try
    {
      new ContentType(header);

      return true;
    }
    catch (Exception exception)
    {
      return false;
    }
  }

  /**
   * A header that already parses is left alone; a rebuilt header is applied only if it parses, and
   * otherwise the old and new values are reported and the part keeps its original header.
   */
  public void fixHeader(@Nonnull Context mobileContext, @Nonnull Part part, @Nonnull String header) throws MessagingException, IOException
  {
    if (isValid(header))
    {
      return;
    }

    String nHeader = fixHeader(part, header);

    if (isValid(nHeader))
    {
      part.setHeader("Content-Type", nHeader);
    }
    else
    {
      mReportManager.doReport(
        new MobileReportBuilder(mobileContext, new MimeFixerException("Header not fixed"), false)
          .buildMimeFixerReport(getClass(), "Content-Type", "old: " + header + " => new: " + nHeader)
      );
    }
  }

  public String fixHeader(@Nonnull Part part, @Nonnull String header) throws MessagingException, IOException
  {
    Matcher matcher = HEADER_REGEX.matcher(header);

    List<String> attributeList = new ArrayList<>();

    boolean detectMediaType = true;

    // For text/plain; charset=utf-8 the first match is type text/plain and the second is attribute
    // charset with value utf-8, which is rebuilt as text/plain; charset="utf-8".
    while (matcher.find())
    {
      String token = matcher.group("token");

      // A value that fails RFC 2047 or HTML-entity decoding drops the whole attribute through the
      // continue statements below.
      if (matcher.group("attribute") != null)
      {
        String key = matcher.group("key").trim();
        String value = StringUtils.unwrap(matcher.group("value").trim(), '"');

        if (value.matches("(=\\?).*?(\\?=)"))
        {
          try
          {
            value = MimeUtility.decodeWord(value);
          }
          catch (Exception exception)
          {
            continue;
          }
        }

        if (value.matches("(&\\w+;).*?(&\\w+;)"))
        {
          try
          {
            value = StringEscapeUtils.unescapeHtml4(value);
          }
          catch (Exception exception)
          {
            continue;
          }
        }

        // Inner quotes are escaped before requoting, so the value a"b becomes a\"b and then
        // "a\"b".
        if (value.matches(".+\".+"))
        {
          value = StringUtils.unwrap(value, '"');
          value = value.replaceAll("\"", "\\\\\"");
        }

        if (!value.matches("\".*?\""))
        {
          value = StringUtils.wrapIfMissing(value, '"');

          // wrapIfMissing returns an empty string unchanged, so an empty value is forced to a pair
          // of quotes to stay a valid parameter.
          if (value.isEmpty())
          {
            value = "\"\"";
          }
        }

        token = key + "=" + value;
      }

      if (matcher.group("type") != null)
      {
        String type = matcher.group("type").trim();

        // A type token that Tika cannot parse is dropped and leaves detectMediaType set, so the
        // type is later detected from the content instead.
        if (MediaType.parse(token) == null)
        {
          continue;
        }

        token = type;
        detectMediaType = false;
      }

      if (matcher.group("word") != null)
      {
        String word = matcher.group("word").trim();

        // Bare words other than inline or attachment are discarded.
        if (!token.matches("inline|attachment"))
        {
          continue;
        }

        token = word;
      }

      attributeList.add(token);
    }

    // No valid media type found in the header: detect it from the content
    if (detectMediaType)
    {
      BufferedInputStream bis = null;
      try
      {
        bis = new BufferedInputStream(part.getInputStream());
        String mediaType = ZEUtils.detectMimeType(bis);

        // The detected type is inserted first because a Content-Type value must begin with its
        // media type.
        attributeList.add(0, mediaType);
      }
      finally
      {
        ZEUtils.closeQuietly(bis);
      }
    }
    return String.join("; ", attributeList);
  }

  /**
   * Depth-first check that stops at the first invalid header; parts without a data handler or
   * content type count as valid, and a nested multipart is only inspected when its own header
   * parses.
   */
  public boolean multipartAreValid(@Nonnull Multipart multipart) throws IOException, MessagingException
  {
    boolean valid = true;

    int multipartCount = multipart.getCount();

    for (int i = 0; valid && i < multipartCount; i++)
    {
      BodyPart part = multipart.getBodyPart(i);

      DataHandler dh = part.getDataHandler();

      if (dh == null)
      {
        continue;
      }

      String header = dh.getContentType();

      if (header == null)
      {
        continue;
      }

      valid = isValid(header);

      if (valid)
      {
        Object content = part.getContent();

        if (content instanceof Multipart)
        {
          valid = multipartAreValid((Multipart) content);
        }
      }
    }

    return valid;
  }

  /**
   * Copies the parts into a new multipart of the same subtype, for example mixed from
   * multipart/mixed; boundary=x, repairing each header and recursing into nested multiparts that
   * fail validation. Parts without a data handler or content type are skipped and so are not
   * copied into the result.
   */
  public Multipart fixMultipart(@Nonnull Context mobileContext, @Nonnull Multipart multipart) throws IOException, MessagingException
  {
    Multipart nMultipart = new MimeMultipart(new ContentType(multipart.getContentType()).getSubType());

    for (int i = 0; i < multipart.getCount(); i++)
    {
      BodyPart part = multipart.getBodyPart(i);

      DataHandler dh = part.getDataHandler();

      if (dh == null)
      {
        continue;
      }

      String header = dh.getContentType();

      if (header == null)
      {
        continue;
      }

      fixHeader(mobileContext, part, header);

      Object content = part.getContent();

      if (content instanceof Multipart)
      {
        Multipart multipartContent = (Multipart) content;

        if (!multipartAreValid(multipartContent))
        {
          part.setContent(fixMultipart(mobileContext, multipartContent));
        }
      }

      nMultipart.addBodyPart(part);
    }

    return nMultipart;
  }
}
