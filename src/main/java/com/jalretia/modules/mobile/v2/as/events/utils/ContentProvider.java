package com.jalretia.modules.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The content of an email as the device may ask for it: its MIME, its plain text and its HTML.
 */
public class ContentProvider
{
  private final byte[] mMime;
  private final String mPlainText;
  private final String mHtml;

  @JsonCreator
  public ContentProvider(
    @JsonProperty("mime") byte[] mime,
    @JsonProperty("plainText") String plainText,
    @JsonProperty("html") String html
  )
  {
    mMime = mime;
    mPlainText = plainText;
    mHtml = html;
  }

  public byte[] getMime()
  {
    return mMime;
  }

  public String getPlainText()
  {
    return mPlainText;
  }

  public String getHtml()
  {
    return mHtml;
  }

  /**
   * The content in the given format: MIME, HTML, or plain text for the others.
   */
  public String getContent(com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreferenceType type)
  {
    switch (type)
    {
      case Mime:
        return mMime == null ? "" : new String(mMime, java.nio.charset.StandardCharsets.UTF_8);
      case Html:
        return mHtml == null ? "" : mHtml;
      default:
        return mPlainText == null ? "" : mPlainText;
    }
  }
}
