/*
 * Converts a DayOfWeek integer read from the parser into a list of DayOfWeek values through
 * fromMask, which checks the range and then tests one bit per weekday.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceDayOfWeek;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DayOfWeek bitmask (1 Sunday, 2 Monday ... 64 Saturday; 127 the last day of the month)
 * into the days it names.
 */
public class DayOfWeekParser
{
  private static final DayOfWeek[] sDays = {
    DayOfWeek.Sunday, DayOfWeek.Monday, DayOfWeek.Tuesday, DayOfWeek.Wednesday,
    DayOfWeek.Thursday, DayOfWeek.Friday, DayOfWeek.Saturday
  };

  public List<DayOfWeek> parse(ASWbxmlParser parser) throws IOException
  {
    return fromMask(parser.readInt());
  }

  static List<DayOfWeek> fromMask(int mask)
  {
    // Anything outside 1..127 throws, including 0, which would name no day.
    if (mask < 1 || mask > 127)
    {
      throw new InvalidRecurrenceDayOfWeek();
    }
    List<DayOfWeek> days = new ArrayList<DayOfWeek>();
    if (mask == 127)
    {
      // 127 has all seven bits set but yields only LastDayOfMonth, not seven weekdays.
      days.add(DayOfWeek.LastDayOfMonth);
      return days;
    }
    for (int i = 0; i < sDays.length; i++)
    {
      // Bit i maps to sDays[i], so 42 (32+8+2) gives Monday, Wednesday and Friday, in that order.
      if ((mask & (1 << i)) != 0)
      {
        days.add(sDays[i]);
      }
    }
    return days;
  }
}
