/*
 * Passes the flag to the writer's boolean form unchanged, under a single tag and with no version
 * check of its own.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.Email2IsLeapMonthEncoder;

import java.io.IOException;

/**
 * Writes the IsLeapMonth of a meeting request recurrence (14.0 and later).
 */
public class Email2IsLeapMonthEncoder140 implements Email2IsLeapMonthEncoder
{
  private static final int TAG_IS_LEAP_MONTH = 0x1610;

  @Override
  public void encode(AsWriter writer, boolean isLeapMonth) throws IOException
  {
    writer.writeTagWithContent(TAG_IS_LEAP_MONTH, isLeapMonth);
  }
}
