/*
 * Writes the first day of the week as a single element whose content is the integer passed in,
 * with no check of its range.
 */
package com.jalretia.modules.mobile.v2.as.encoders.eas141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.Email2FirstDayOfWeekEncoder;

import java.io.IOException;

/**
 * Writes the FirstDayOfWeek of a meeting request recurrence (14.1 and later).
 */
public class Email2FirstDayOfWeekEncoder141 implements Email2FirstDayOfWeekEncoder
{
  private static final int TAG_FIRST_DAY_OF_WEEK = 0x1612;

  @Override
  public void encode(AsWriter writer, int firstDayOfTheWeek) throws IOException
  {
    // Every call writes the element, even when the value is zero.
    writer.writeTagWithContent(TAG_FIRST_DAY_OF_WEEK, firstDayOfTheWeek);
  }
}
