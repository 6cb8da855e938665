/*
 * Contract for writing a CalendarType value through an AsWriter. Implementations pick the tag and
 * the encoding.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public interface CalendarTypeEncoder
{
  void encode(AsWriter writer, CalendarType type)
    throws IOException;
}
