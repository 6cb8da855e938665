/*
 * Stand-in for the host mail server's ZAL layer: ActualClock, the Clock that reads the system time.
 */
package org.openzal.zal.lib;

import java.util.Calendar;

public class ActualClock implements Clock
{
  public static final ActualClock sInstance = new ActualClock();

  @Override
  public long now()
  {
    return System.currentTimeMillis();
  }

  @Override
  public Calendar getCurrentTime()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(now());
    return calendar;
  }

  @Override
  public Calendar getDaysFromNow(int days)
  {
    Calendar calendar = getCurrentTime();
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return calendar;
  }
}
