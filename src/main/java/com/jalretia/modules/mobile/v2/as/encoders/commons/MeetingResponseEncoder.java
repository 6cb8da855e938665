/*
 * Writes the MeetingResponse reply. StartEvent writes the header and opens the root, each
 * ResultMeetingResponseEvent adds one Result, and EndEvent closes the root.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;

import java.io.IOException;

/**
 * Writes a MeetingResponse response: one Result per answered request.
 */
public class MeetingResponseEncoder extends EncoderAdapter
{
  private static final int TAG_CALENDAR_ID      = 0x805;
  private static final int TAG_MEETING_RESPONSE = 0x807;
  private static final int TAG_REQUEST_ID       = 0x808;
  private static final int TAG_RESULT           = 0x80A;
  private static final int TAG_STATUS           = 0x80B;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_MEETING_RESPONSE);
  }

  @Override
  public void encode(AsWriter writer, ResultMeetingResponseEvent event) throws IOException
  {
    // Each Result carries RequestId and Status, then CalendarId only when the event has one.
    // Result is closed before the next event, so results are siblings, never nested.
    writer.writeTagWithContent(TAG_RESULT);
    writer.writeTagWithContent(TAG_REQUEST_ID, event.getRequestId());
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    if (event.getCalendarId().hasValue())
    {
      writer.writeTagWithContent(TAG_CALENDAR_ID, event.getCalendarId().getValue());
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
