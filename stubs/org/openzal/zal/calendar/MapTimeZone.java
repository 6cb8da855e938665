/* Stand-in for the host mail server's ZAL layer: MapTimeZone, the time zones an invite refers to,
 * by id, with the local (account) zone. */
package org.openzal.zal.calendar;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapTimeZone
{
  private final ICalendarTimezone              mLocalTimeZone;
  private final Map<String, ICalendarTimezone> mTimeZones = new LinkedHashMap<String, ICalendarTimezone>();

  public MapTimeZone(ICalendarTimezone localTimeZone)
  {
    mLocalTimeZone = localTimeZone;
    add(localTimeZone);
  }

  public ICalendarTimezone getLocalTimeZone()
  {
    return mLocalTimeZone;
  }

  /** Registers a zone; a zone already known under that id is kept. */
  public void add(ICalendarTimezone timezone)
  {
    if (timezone != null && !mTimeZones.containsKey(timezone.getID()))
    {
      mTimeZones.put(timezone.getID(), timezone);
    }
  }

  public ICalendarTimezone getTimeZone(String id)
  {
    return mTimeZones.get(id);
  }
}
