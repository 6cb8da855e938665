/*
 * Stand-in for a class of the host mail server that the code names: DateUtil, reading durations
 * written as a number with an optional unit (d, h, m, s, ms; seconds without one) as milliseconds.
 */
package com.zimbra.common.util;

public class DateUtil
{
  public static long getTimeInterval(String value, long defaultValue)
  {
    if (value == null || value.trim().isEmpty())
    {
      return defaultValue;
    }
    String text = value.trim().toLowerCase();
    long unit = 1000L;
    if (text.endsWith("ms"))
    {
      unit = 1L;
      text = text.substring(0, text.length() - 2);
    }
    else if ("dhms".indexOf(text.charAt(text.length() - 1)) >= 0)
    {
      char suffix = text.charAt(text.length() - 1);
      unit = suffix == 'd' ? 86400000L : suffix == 'h' ? 3600000L : suffix == 'm' ? 60000L : 1000L;
      text = text.substring(0, text.length() - 1);
    }
    try
    {
      return Long.parseLong(text.trim()) * unit;
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }
}
