/*
 * Task version of DayOfWeekEncoder: it passes TAG_DAY_OF_WEEK to the parent, which does the
 * writing.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class TaskDayOfWeekEncoder extends DayOfWeekEncoder
{
  private static final int TAG_DAY_OF_WEEK = 2326;

  @Inject
  public TaskDayOfWeekEncoder()
  {
    super(TAG_DAY_OF_WEEK);
  }
}
