/*
 * Week-of-month encoder for email, fixed to TAG_WEEK_OF_MONTH_EMAIL.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class WeekOfMonthEmailEncoder extends WeekOfMonthEncoder
{
  @Inject
  public WeekOfMonthEmailEncoder()
  {
    super(TAG_WEEK_OF_MONTH_EMAIL);
  }
}
