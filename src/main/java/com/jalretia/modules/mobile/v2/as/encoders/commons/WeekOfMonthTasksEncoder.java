/*
 * Week-of-month encoder for tasks, fixed to TAG_WEEK_OF_MONTH_TASKS.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class WeekOfMonthTasksEncoder extends WeekOfMonthEncoder
{
  @Inject
  public WeekOfMonthTasksEncoder()
  {
    super(TAG_WEEK_OF_MONTH_TASKS);
  }
}
