/*
 * Writes a week-of-month value under a tag chosen at construction, so one implementation serves
 * the email, calendar and task subclasses. The int overload warns when the value lies outside -1
 * to 5, converts it through WeekOfMonth.fromZimbra, and passes the result to the WeekOfMonth
 * overload, which writes toEAS().
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.WeekOfMonth;

public class WeekOfMonthEncoder
{
  /**
   * These tags are public so that each subclass can pass its own tag to the constructor.
   */
  public static final int TAG_WEEK_OF_MONTH_EMAIL    = 559;
  public static final int TAG_WEEK_OF_MONTH_TASKS    = 2327;
  public static final int TAG_WEEK_OF_MONTH_CALENDAR = 1058;

  private final int mTag_week_of_month;

  public WeekOfMonthEncoder(int aTag_week_of_month)
  {
    mTag_week_of_month = aTag_week_of_month;
  }

  public void encode(AsWriter aStream, int weekOfMonth) throws IOException
  {
    // For example, 6 or -2 logs the warning, while -1 through 5 pass quietly. In every case the
    // value is still converted and written, because the warning does not stop encoding.
    if(weekOfMonth<-1 || weekOfMonth>5)
    {
      ZELog.mobile.warn("Detect a WeekOfMonth "+weekOfMonth+". It is out of EAS standard and it will be converted to 1.");
    }
    encode(aStream, WeekOfMonth.fromZimbra(weekOfMonth));
  }
  public void encode(AsWriter aStream, WeekOfMonth weekOfMonth) throws IOException
  {
    aStream.writeTagWithContent(mTag_week_of_month, weekOfMonth.toEAS());
  }
}
