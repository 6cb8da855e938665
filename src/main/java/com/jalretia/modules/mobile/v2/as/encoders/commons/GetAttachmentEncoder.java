/*
 * Sends an attachment as raw bytes in the HTTP body rather than as a tagged document, so no
 * header, start tag or end tag is written; only GetAttachmentEvent is overridden.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.GetAttachmentEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Answers GetAttachment with the attachment itself as the body of the HTTP response.
 */
public class GetAttachmentEncoder extends EncoderAdapter
{
  @Override
  public void encode(AsWriter writer, GetAttachmentEvent event) throws IOException
  {
    // The Content-Type header is set first, because HTTP headers come before the body they
    // describe.
    writer.writeHttpResponseHeader("Content-Type", event.getContentType());
    writer.writeHttpResponseContent(new ByteArrayInputStream(event.getContent()));
  }
}
