/* Stand-in for the host mail server's ZAL layer: ICalendarTimezone, a calendar time zone given by
 * its id and its standard and daylight offsets from UTC in milliseconds. */
package org.openzal.zal.calendar;

import java.util.TimeZone;

public class ICalendarTimezone
{
  private static final ICalendarTimezone sUTC = new ICalendarTimezone("UTC", 0, 0);

  private final String mId;
  private final int    mStandardOffset;
  private final int    mDaylightOffset;

  public ICalendarTimezone(String id, int standardOffset, int daylightOffset)
  {
    mId = id;
    mStandardOffset = standardOffset;
    mDaylightOffset = daylightOffset;
  }

  public static ICalendarTimezone getUTC()
  {
    return sUTC;
  }

  public String getID()
  {
    return mId;
  }

  public int getStandardOffset()
  {
    return mStandardOffset;
  }

  /**
   * The Java zone of this id when Java knows it, else a fixed zone at the standard offset.
   */
  TimeZone toTimeZone()
  {
    if (mId != null)
    {
      TimeZone zone = TimeZone.getTimeZone(mId);
      if (zone.getID().equals(mId) && (!"GMT".equals(mId) || mStandardOffset == 0))
      {
        return zone;
      }
    }
    return new java.util.SimpleTimeZone(mStandardOffset, mId == null ? "GMT" : mId);
  }

  public TimeZone getTimeZone()
  {
    return toTimeZone();
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ICalendarTimezone))
    {
      return false;
    }
    ICalendarTimezone other = (ICalendarTimezone) o;
    return java.util.Objects.equals(mId, other.mId) && mStandardOffset == other.mStandardOffset
      && mDaylightOffset == other.mDaylightOffset;
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(mId, mStandardOffset, mDaylightOffset);
  }

  @Override
  public String toString()
  {
    return mId;
  }
}
