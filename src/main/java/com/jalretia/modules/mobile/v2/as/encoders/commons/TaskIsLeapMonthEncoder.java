/*
 * Writes the recurrence's leap-month flag as a boolean under TAG_IS_LEAP_MONTH.
 * TaskRecurrenceDataEncoder calls it only when hasIsLeapMonth is true.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public class TaskIsLeapMonthEncoder implements IsLeapMonthEncoder
{
  private static final int TAG_IS_LEAP_MONTH = 2341;

  @Override
  public void encode(AsWriter aStream, boolean isLeapMonth) throws IOException
  {
    aStream.writeTagWithContent(TAG_IS_LEAP_MONTH, isLeapMonth);
  }
}
