/*
 * Carries an attachment's content type and raw bytes, which Jackson builds from the "contentType"
 * and "content" properties. encode hands the event to the Encoder, and Java picks the overload for
 * this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * An attachment streamed as the raw body of a GetAttachment response.
 */
public class GetAttachmentEvent implements Event
{
  private final String mContentType;
  /**
   * The array reference is stored and returned without a copy, so whoever builds the event must
   * not change the bytes afterwards.
   */
  private final byte[] mContent;

  @JsonCreator
  public GetAttachmentEvent(
    @JsonProperty("contentType") String contentType,
    @JsonProperty("content") byte[] content
  )
  {
    mContentType = contentType;
    mContent = content;
  }

  public String getContentType()
  {
    return mContentType;
  }

  public byte[] getContent()
  {
    return mContent;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
