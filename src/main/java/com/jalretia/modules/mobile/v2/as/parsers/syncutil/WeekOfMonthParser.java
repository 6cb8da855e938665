package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceWeekOfMonthValue;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.WeekOfMonth;

/**
 * Reads WeekOfMonth: 1 to 4 the nth week, 5 the last week of the month.
 */
public class WeekOfMonthParser
{
  public WeekOfMonth parse(ASWbxmlParser parser) throws IOException
  {
    int value = parser.readInt();
    if (value < 1 || value > 5)
    {
      throw new InvalidRecurrenceWeekOfMonthValue();
    }
    return WeekOfMonth.fromEAS(value);
  }
}
