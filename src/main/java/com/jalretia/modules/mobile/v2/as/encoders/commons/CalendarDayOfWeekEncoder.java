/*
 * Configures the inherited DayOfWeekEncoder with tag 1056; all encoding behaviour comes from the
 * superclass.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class CalendarDayOfWeekEncoder extends DayOfWeekEncoder {

  public static final int TAG_CALENDAR_DAY_OF_WEEK = 1056;

  @Inject
  public CalendarDayOfWeekEncoder() {
    super(TAG_CALENDAR_DAY_OF_WEEK);
  }

}
