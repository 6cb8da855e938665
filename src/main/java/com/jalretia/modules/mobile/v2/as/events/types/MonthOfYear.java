/*
 * Twelve months in calendar order, with a lookup from a zero-based month index.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum MonthOfYear {
  Gen,
  Feb,
  Mar,
  Apr,
  May,
  Jun,
  Jul,
  Ago,
  Sep,
  Oct,
  Nov,
  Dec;

  /**
   * Zero-based: 0 gives Gen and 11 gives Dec, so the result's ordinal equals the input; anything
   * outside 0 to 11 throws a RuntimeException.
   */
  public static MonthOfYear fromInt(int month) {
    if(month == 0){
      return Gen;
    }
    if(month == 1){
      return Feb;
    }
    if(month == 2){
      return Mar;
    }
    if(month == 3){
      return Apr;
    }
    if(month == 4){
      return May;
    }
    if(month == 5){
      return Jun;
    }
    if(month == 6){
      return Jul;
    }
    if(month == 7){
      return Ago;
    }
    if(month == 8){
      return Sep;
    }
    if(month == 9){
      return Oct;
    }
    if(month == 10){
      return Nov;
    }
    if(month == 11){
      return Dec;
    }
    throw new RuntimeException();
  }
}
