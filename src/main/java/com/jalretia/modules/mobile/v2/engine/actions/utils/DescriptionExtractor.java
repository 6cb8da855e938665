/*
 * Reads the body a device sent for an appointment or task and returns it as a pair of plain-text
 * and HTML descriptions. extract prefers the structured body and dispatches on its type code. HTML
 * is kept and converted to plain text, MIME is parsed and split by MimeTextExtractor, and plain
 * text is kept and converted to HTML. Without a structured body it falls back to the simple body,
 * read as plain text.
 */
package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyData;
import com.jalretia.modules.mobile.v2.engine.html.HtmlParser;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.modules.mobile.v2.engine.mime.MimeMessageSyncHandler;
import com.jalretia.modules.mobile.v2.engine.mime.MimeTextExtractor;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

/**
 * The description of an appointment or task as plain text and HTML, from the body a device sent.
 * Both are empty when the device sent no body, or only a truncated one, so that the stored
 * description is kept.
 */
public class DescriptionExtractor
{
  /**
   * Codes compared with BodyData.getType(); any other code, such as "3", yields an empty
   * container.
   */
  private static final String TYPE_PLAIN_TEXT = "1";
  private static final String TYPE_HTML       = "2";
  private static final String TYPE_MIME       = "4";

  /**
   * The plain text and HTML forms of a description, each empty when not known.
   */
  public static class DescriptionContainer
  {
    private final Optional<String> mDescription;
    private final Optional<String> mDescriptionHTML;

    public DescriptionContainer(Optional<String> description, Optional<String> descriptionHTML)
    {
      mDescription = description;
      mDescriptionHTML = descriptionHTML;
    }

    public Optional<String> getDescription()
    {
      return mDescription;
    }

    public Optional<String> getDescriptionHTML()
    {
      return mDescriptionHTML;
    }
  }

  private final HtmlParser        mHtmlParser;
  private final PlainTextParser   mPlainTextParser;
  private final MimeTextExtractor mMimeTextExtractor;

  @Inject
  public DescriptionExtractor(HtmlParser htmlParser, PlainTextParser plainTextParser, MimeTextExtractor mimeTextExtractor)
  {
    mHtmlParser = htmlParser;
    mPlainTextParser = plainTextParser;
    mMimeTextExtractor = mimeTextExtractor;
  }

  public DescriptionContainer extract(ApplicationData data)
  {
    if (data.getBodyBase().hasValue())
    {
      BodyData body = data.getBodyBase().getValue();
      // A truncated body counts as absent, like one whose data is missing; optValue(false) reads a
      // missing truncated flag as not truncated.
      if (body.getTruncated().optValue(false) || !body.getData().hasValue())
      {
        return empty();
      }
      String content = body.getData().getValue();
      // A body that carries no type is read as plain text.
      String type = body.getType().optValue(TYPE_PLAIN_TEXT);
      if (TYPE_HTML.equals(type))
      {
        // The device's HTML is kept unchanged as the HTML form, and HtmlParser derives the plain
        // form from it.
        return new DescriptionContainer(Optional.of(mHtmlParser.HTML2plainText(content)), Optional.of(content));
      }
      if (TYPE_MIME.equals(type))
      {
        try
        {
          // The body text is turned back into UTF-8 bytes and parsed as a whole MIME message
          // without a mail session; MimeTextExtractor then picks its plain and HTML text.
          MimeMessage mime = new MimeMessage(null, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
          MimeTextExtractor.MimeText text = mMimeTextExtractor.extract(new MimeMessageSyncHandler(mime));
          return new DescriptionContainer(Optional.of(text.plainText), Optional.of(text.htmlText));
        }
        catch (Exception e)
        {
          // Any parse or extraction failure is logged and handled like an absent body instead of
          // propagating.
          ZELog.mobile.warn("Unable to read the MIME body of an item: " + e.getMessage());
          return empty();
        }
      }
      if (TYPE_PLAIN_TEXT.equals(type))
      {
        return fromPlainText(content);
      }
      return empty();
    }
    // Reached only when there is no structured body.
    if (data.getBody().hasValue())
    {
      return fromPlainText(data.getBody().getValue());
    }
    return empty();
  }

  /**
   * Keeps the text as given and lets PlainTextParser build the HTML form.
   */
  private DescriptionContainer fromPlainText(String text)
  {
    return new DescriptionContainer(Optional.of(text), Optional.of(mPlainTextParser.plainText2HTML(text)));
  }

  private static DescriptionContainer empty()
  {
    return new DescriptionContainer(Optional.<String>empty(), Optional.<String>empty());
  }
}
