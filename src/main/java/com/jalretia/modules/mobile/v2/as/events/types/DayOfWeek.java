/*
 * Names single days of the week and day groups, each with a numeric day value.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

public enum DayOfWeek {
  /**
   * Jackson maps unknown names here when its unknown-enum default feature is on.
   */
  @JsonEnumDefaultValue
  Unsupported(-1),
  Sunday(0),
  Monday(1),
  Tuesday(2),
  Wednesday(3),
  Thursday(4),
  Friday(5),
  Saturday(6),
  LastDayOfMonth(127),
  Weekdays(62),
  WeekendDays(64);

  private final Integer mNumDay;

  DayOfWeek(Integer numDay) {
    mNumDay = numDay;
  }

  public Integer getNumDay() {
    return mNumDay;
  }

  /**
   * Accepts 1 to 7 with 1 meaning Sunday, so fromInt(2) is Monday, whose getNumDay is 1. The group
   * constants are never returned, and any other input throws a RuntimeException.
   */
  public static DayOfWeek fromInt(int dayOfWeekMask) {
    if(dayOfWeekMask == 2){
      return Monday;
    }
    if(dayOfWeekMask == 3){
      return Tuesday;
    }
    if(dayOfWeekMask == 4){
      return Wednesday;
    }
    if(dayOfWeekMask == 5){
      return Thursday;
    }
    if(dayOfWeekMask == 6){
      return Friday;
    }
    if(dayOfWeekMask == 7){
      return Saturday;
    }
    if(dayOfWeekMask == 1){
      return Sunday;
    }

    throw new RuntimeException();
  }
}
