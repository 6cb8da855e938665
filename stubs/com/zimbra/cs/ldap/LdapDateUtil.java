/*
 * Stand-in for a class of the host mail server that the code names: LdapDateUtil, LDAP
 * generalized time ("yyyyMMddHHmmss[.SSS]Z", UTC) to and from dates.
 */
package com.zimbra.cs.ldap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LdapDateUtil
{
  public static String toGeneralizedTimeWithMs(Date date)
  {
    return format("yyyyMMddHHmmss.SSS'Z'").format(date);
  }

  /*
   * null where the text is no generalized time.
   */
  public static Date parseGeneralizedTime(String text)
  {
    if (text == null)
    {
      return null;
    }
    try
    {
      return format(text.contains(".") ? "yyyyMMddHHmmss.SSS'Z'" : "yyyyMMddHHmmss'Z'").parse(text);
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  private static SimpleDateFormat format(String pattern)
  {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    return format;
  }
}
