/*
 * Writes a recurrence's calendar type as its numeric code under a single tag.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.CalendarTypeEncoder;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

/**
 * Writes the CalendarType of a meeting request recurrence (14.0 and later).
 */
public class Email2CalendarTypeEncoder140 implements CalendarTypeEncoder
{
  private static final int TAG_CALENDAR_TYPE = 0x160F;

  @Override
  public void encode(AsWriter writer, CalendarType type) throws IOException
  {
    // No version check here, unlike the calendar and task lambdas in SyncEncoderFactoryImpl.
    writer.writeTagWithContent(TAG_CALENDAR_TYPE, type.toCode());
  }
}
