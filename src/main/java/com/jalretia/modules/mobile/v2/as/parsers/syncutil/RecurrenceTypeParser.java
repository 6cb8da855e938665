/*
 * Maps the integer Type of a recurrence to a CalendarRecurrenceType with a switch, throwing for
 * any value it doesn't map.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.exceptions.InvalidSyncRecurrenceType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

/**
 * Reads a recurrence Type: 0 daily, 1 weekly, 2 monthly, 3 monthly on the nth day, 5 yearly,
 * 6 yearly on the nth day.
 */
public class RecurrenceTypeParser
{
  public CalendarRecurrence.CalendarRecurrenceType parse(ASWbxmlParser parser) throws IOException
  {
    // The integer is read once and switched on directly. 4, negative numbers and anything above 6
    // fall to default and throw, so callers get either a mapped type or the exception.
    switch (parser.readInt())
    {
      case 0:
        return CalendarRecurrence.CalendarRecurrenceType.Daily;
      case 1:
        return CalendarRecurrence.CalendarRecurrenceType.Weekly;
      case 2:
        return CalendarRecurrence.CalendarRecurrenceType.Monthly;
      case 3:
        return CalendarRecurrence.CalendarRecurrenceType.MonthlyNthDay;
      case 5:
        return CalendarRecurrence.CalendarRecurrenceType.Yearly;
      case 6:
        return CalendarRecurrence.CalendarRecurrenceType.YearlyNthDay;
      default:
        throw new InvalidSyncRecurrenceType();
    }
  }
}
