/*
 * Reads a month number, throws for anything outside 1..12, and returns the MonthOfYear at index
 * value - 1.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceMonthOfYear;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

/**
 * Reads MonthOfYear: 1 January to 12 December.
 */
public class MonthOfYearParser
{
  public MonthOfYear parse(ASWbxmlParser parser) throws IOException
  {
    int value = parser.readInt();
    if (value < 1 || value > 12)
    {
      throw new InvalidRecurrenceMonthOfYear();
    }
    // Relies on the MonthOfYear constants being declared January first; 12 gives index 11.
    return MonthOfYear.values()[value - 1];
  }
}
