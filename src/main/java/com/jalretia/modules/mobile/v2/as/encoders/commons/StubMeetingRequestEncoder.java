/*
 * Implements MeetingRequestEncoder with an encode that writes nothing to the writer.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public class StubMeetingRequestEncoder implements MeetingRequestEncoder {

  /**
   * The emailEventData is never inspected, so no meeting request content is written, whatever it
   * holds.
   */
  @Override
  public void encode(AsWriter writer, EmailEventData emailEventData) throws IOException {

  }
}
