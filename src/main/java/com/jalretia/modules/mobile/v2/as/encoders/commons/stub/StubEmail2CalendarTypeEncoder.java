package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.CalendarTypeEncoder;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

/**
 * Writes nothing: the CalendarType of a meeting request, which versions before 14.0 lack.
 */
public class StubEmail2CalendarTypeEncoder implements CalendarTypeEncoder
{
  @Override
  public void encode(AsWriter writer, CalendarType type) throws IOException
  {
  }
}
