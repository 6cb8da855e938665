/*
 * Writes a MonthOfYear constant as its 1-based month number under a single tag.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.MonthOfYear;

import java.io.IOException;

/**
 * Writes the month of a task recurrence, 1 January to 12 December.
 */
public class TaskMonthOfYearEncoder
{
  private static final int TAG_MONTH_OF_YEAR = 2328;

  public void encode(AsWriter writer, MonthOfYear monthOfYear) throws IOException
  {
    // Relies on the enum's declaration order, so reordering MonthOfYear would shift every written
    // month.
    writer.writeTagWithContent(TAG_MONTH_OF_YEAR, monthOfYear.ordinal() + 1);
  }
}
