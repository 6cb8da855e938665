package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.eas141.MeetingMessageTypeEncoder141;

import java.io.IOException;

/**
 * Writes nothing: the MeetingMessageType of a meeting request, which versions other than 14.1
 * do not get.
 */
public class StubMeetingMessageTypeEncoder extends MeetingMessageTypeEncoder141
{
  @Override
  public void encode(AsWriter writer, int meetingMessageType) throws IOException
  {
  }
}
