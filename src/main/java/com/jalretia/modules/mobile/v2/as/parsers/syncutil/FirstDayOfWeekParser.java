/*
 * Reads a FirstDayOfWeek integer, throws for anything outside 0..6, and converts the value to a
 * DayOfWeek.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceLeapMonthValue;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

/**
 * Reads FirstDayOfWeek: 0 Sunday to 6 Saturday.
 */
public class FirstDayOfWeekParser
{
  public DayOfWeek parse(ASWbxmlParser parser) throws IOException
  {
    int value = parser.readInt();
    if (value < 0 || value > 6)
    {
      throw new InvalidRecurrenceLeapMonthValue();
    }
    // The value is shifted up by one before fromInt, so 0 (Sunday) is passed as 1 and 6 as 7.
    return DayOfWeek.fromInt(value + 1);
  }
}
