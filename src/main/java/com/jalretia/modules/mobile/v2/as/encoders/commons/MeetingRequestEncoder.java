package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public interface MeetingRequestEncoder
{
  /**
   * Writes the MeetingRequest element of an email that carries one.
   */
  void encode(AsWriter writer, EmailEventData emailEventData) throws IOException;
}
