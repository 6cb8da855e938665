/*
 * Contract for writing a first-day-of-week value, given as an int, through an AsWriter.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface Email2FirstDayOfWeekEncoder
{
  void encode(AsWriter writer, int firstDayOfTheWeek) throws IOException;
}
