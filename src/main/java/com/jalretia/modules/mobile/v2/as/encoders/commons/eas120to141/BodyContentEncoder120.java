/*
 * Both public entry points reduce the device's body preference to a body type and a content
 * string. They then share one private encode that measures the content, truncates it when needed
 * and writes the Body element. A null preference means plain text, no truncation and no preview.
 * The protected preview hook is called last inside Body and does nothing in this class.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.modules.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Body element (12.0 and later): type, full size, truncation flag and data, cut to the
 * truncation size the device asked for. With AllOrNone, content longer than that size is left out
 * entirely.
 */
public class BodyContentEncoder120 implements BodyContentEncoder
{
  private static final int TAG_BODY                = 0x110A;
  private static final int TAG_DATA                = 0x110B;
  private static final int TAG_ESTIMATED_DATA_SIZE = 0x110C;
  private static final int TAG_TRUNCATED           = 0x110D;
  private static final int TAG_TYPE                = 0x1106;

  @Override
  public void encodePlainOrHtml(AsWriter writer, String plainText, String html, BodyPreference bodyPreference)
    throws IOException
  {
    BodyPreferenceType type = typeOf(bodyPreference);
    // Any preference other than Html, Rtf included, writes the plain text under the PlainText
    // type.
    String content = type == BodyPreferenceType.Html ? html : plainText;
    encode(writer, type == BodyPreferenceType.Html ? BodyPreferenceType.Html : BodyPreferenceType.PlainText,
      content, plainText, bodyPreference);
  }

  @Override
  public void encodeContentProvider(AsWriter writer, ContentProvider contentProvider, String plainText,
                                    BodyPreference bodyPreference) throws IOException
  {
    BodyPreferenceType type = typeOf(bodyPreference);
    // RTF is not produced here; it falls back to plain text before the provider is asked for
    // content.
    if (type == BodyPreferenceType.Rtf)
    {
      type = BodyPreferenceType.PlainText;
    }
    // Without a provider, the plain text is used whatever type was chosen.
    String content = contentProvider == null ? plainText : contentProvider.getContent(type);
    encode(writer, type, content, plainText, bodyPreference);
  }

  /**
   * Writes a Preview; only versions from 14.0 on have one.
   */
  protected void encodePreview(AsWriter writer, String plainText, BodyPreference bodyPreference) throws IOException
  {
  }

  private void encode(AsWriter writer, BodyPreferenceType type, String content, String plainText,
                      BodyPreference bodyPreference) throws IOException
  {
    String data = content == null ? "" : content;
    // The size is the full UTF-8 byte count taken before truncation, so EstimatedDataSize reports
    // the whole body. Example: "héllo" is 6 bytes; with a limit of 4 it becomes "hél" and
    // Truncated is true.
    int size = data.getBytes(StandardCharsets.UTF_8).length;
    boolean truncated = false;
    if (bodyPreference != null && bodyPreference.getTruncationSize().hasValue()
      && size > bodyPreference.getTruncationSize().getValue())
    {
      truncated = true;
      data = truncate(data, bodyPreference.getTruncationSize().getValue());
    }
    // A missing AllOrNone counts as false.
    boolean allOrNone = bodyPreference != null && bodyPreference.getAllOrNone().optValue(false);

    writer.writeTagWithContent(TAG_BODY);
    writer.writeTagWithContent(TAG_TYPE, type.toCode());
    writer.writeTagWithContent(TAG_ESTIMATED_DATA_SIZE, size);
    writer.writeTagWithContent(TAG_TRUNCATED, truncated);
    // With AllOrNone and truncation together, Data is left out, but Type, size and Truncated are
    // still written.
    if (!(truncated && allOrNone))
    {
      writer.writeTagWithContent(TAG_DATA, data);
    }
    if (bodyPreference != null)
    {
      // The preview hook runs only when a preference was given, and it receives empty text in
      // place of null.
      encodePreview(writer, plainText == null ? "" : plainText, bodyPreference);
    }
    writer.writeEndTag();
  }

  private static BodyPreferenceType typeOf(BodyPreference bodyPreference)
  {
    return bodyPreference == null ? BodyPreferenceType.PlainText : bodyPreference.getType();
  }

  /**
   * Cuts the text to at most maxBytes bytes of UTF-8 without splitting a character.
   */
  private static String truncate(String text, int maxBytes)
  {
    StringBuilder result = new StringBuilder();
    int bytes = 0;
    // Steps through the text by code point, so a surrogate pair is kept or dropped whole. Example:
    // "a" followed by a 4-byte emoji, with a limit of 3, gives "a". A limit of 0 gives an empty
    // string.
    for (int i = 0; i < text.length(); )
    {
      int codePoint = text.codePointAt(i);
      int length = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
      if (bytes + length > maxBytes)
      {
        break;
      }
      result.appendCodePoint(codePoint);
      bytes += length;
      i += Character.charCount(codePoint);
    }
    return result.toString();
  }
}
