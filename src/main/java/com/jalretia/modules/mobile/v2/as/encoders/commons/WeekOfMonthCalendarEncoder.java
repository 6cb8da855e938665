/*
 * Week-of-month encoder for calendar items, fixed to TAG_WEEK_OF_MONTH_CALENDAR.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class WeekOfMonthCalendarEncoder extends WeekOfMonthEncoder
{
  @Inject
  public WeekOfMonthCalendarEncoder()
  {
    super(TAG_WEEK_OF_MONTH_CALENDAR);
  }
}
