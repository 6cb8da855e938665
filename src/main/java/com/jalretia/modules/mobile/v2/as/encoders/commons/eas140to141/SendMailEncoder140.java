/*
 * Writes at most one element. The start and end events write nothing, and a status event writes
 * only on failure, so a successful send leaves the response body empty.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.StatusMailEvent;

import java.io.IOException;

/**
 * Answers SendMail, SmartReply and SmartForward from 14.0 on: an empty body when the message went
 * out, else a SendMail element with the status.
 */
public class SendMailEncoder140 extends EncoderAdapter
{
  private static final int TAG_SEND_MAIL = 0x1505;
  private static final int TAG_STATUS    = 0x1512;
  private static final int STATUS_OK     = 1;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
  }

  @Override
  public void encode(AsWriter writer, StatusMailEvent event) throws IOException
  {
    if (event.getStatus() != STATUS_OK)
    {
      // The header is written here rather than at the start event, because a successful send must
      // write no bytes at all.
      writer.writeHeader();
      writer.writeTagWithContent(TAG_SEND_MAIL);
      writer.writeTagWithContent(TAG_STATUS, event.getStatus());
      writer.writeEndTag();
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
  }
}
