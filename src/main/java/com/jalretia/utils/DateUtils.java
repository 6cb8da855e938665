package com.jalretia.utils;

import com.jalretia.lib.ZxPair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for notices and monthly reports. A month is identified by the first millisecond of
 * its first day, in the default time zone.
 */
public class DateUtils
{
  /**
   * A new format each time, since SimpleDateFormat is not thread safe.
   */
  public static DateFormat createDateFormat()
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }

  private static Calendar startOfMonth(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar;
  }

  /**
   * The start of the month before the one holding date: any day of March 2024 gives
   * 2024-02-01 00:00:00.000.
   */
  public static Date previousMonth(Date date)
  {
    Calendar calendar = startOfMonth(date);
    calendar.add(Calendar.MONTH, -1);
    return calendar.getTime();
  }

  public static boolean sameMonth(Date first, Date second)
  {
    return startOfMonth(first).equals(startOfMonth(second));
  }

  public static boolean sameMonth(Calendar first, Calendar second)
  {
    return sameMonth(first.getTime(), second.getTime());
  }

  /**
   * First and last millisecond of the month holding month.
   */
  public static ZxPair<Calendar, Calendar> monthInterval(Date month)
  {
    Calendar start = startOfMonth(month);
    Calendar end = (Calendar) start.clone();
    end.add(Calendar.MONTH, 1);
    end.add(Calendar.MILLISECOND, -1);
    return new ZxPair<Calendar, Calendar>(start, end);
  }
}
