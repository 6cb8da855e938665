/*
 * A concrete class, not an interface, so StubMeetingMessageTypeEncoder can extend it and override
 * encode to write nothing.
 */
package com.jalretia.modules.mobile.v2.as.encoders.eas141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

/**
 * Writes the MeetingMessageType of a meeting request (14.1).
 */
public class MeetingMessageTypeEncoder141
{
  private static final int TAG_MEETING_MESSAGE_TYPE = 0x1613;

  public void encode(AsWriter writer, int meetingMessageType) throws IOException
  {
    // Writes the integer as given, with no range check.
    writer.writeTagWithContent(TAG_MEETING_MESSAGE_TYPE, meetingMessageType);
  }
}
