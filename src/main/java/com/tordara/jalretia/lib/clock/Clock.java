/*
 * Time source contract with duration constants in milliseconds, for example ONE_DAY = 60000*60*24
 * = 86,400,000.
 */
package com.tordara.jalretia.lib.clock;

import java.util.Calendar;

public interface Clock {

  long ONE_MINUTE = 60000;
  long ONE_HOUR = ONE_MINUTE * 60;
  long ONE_DAY = ONE_HOUR * 24;
  long HALF_DAY = ONE_HOUR * 12;

  long now();

  Calendar getCurrentTime();

  Calendar getDaysFromNow(int days);
}
