package com.jalretia.modules.mobile.v2.engine.calendar;

import com.jalretia.modules.mobile.v2.as.types.ActiveSyncTz;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.Base64;
import java.util.List;

import org.openzal.zal.calendar.ICalendarTimezone;

/**
 * A calendar time zone turned into the structure ActiveSync devices use: the bias from UTC in
 * minutes, with the yearly transitions to and from daylight saving time when the zone has them.
 * The transitions come from the rules the JDK knows for the zone's id; a zone the JDK does not
 * know is sent with its standard and daylight offsets only.
 */
public class ICalTz
{
  private static final int SIZE      = 172;
  private static final int NAME_SIZE = 64;

  private final ICalendarTimezone mTimezone;

  public ICalTz(ICalendarTimezone timezone)
  {
    mTimezone = timezone;
  }

  public ActiveSyncTz toActiveSync()
  {
    if (mTimezone == null)
    {
      return ActiveSyncTz.getTimeZoneNull();
    }
    ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
    String name = mTimezone.getID() == null ? "" : mTimezone.getID();
    ZoneRules rules = null;
    try
    {
      rules = ZoneId.of(name).getRules();
    }
    catch (RuntimeException unknownZone)
    {
    }

    List<ZoneOffsetTransitionRule> transitions = rules == null ? null : rules.getTransitionRules();
    if (rules != null && transitions.size() == 2)
    {
      ZoneOffsetTransitionRule toDaylight = transitions.get(0).getOffsetAfter().getTotalSeconds() > transitions.get(0).getOffsetBefore().getTotalSeconds()
        ? transitions.get(0) : transitions.get(1);
      ZoneOffsetTransitionRule toStandard = toDaylight == transitions.get(0) ? transitions.get(1) : transitions.get(0);
      int standardMinutes = toStandard.getOffsetAfter().getTotalSeconds() / 60;
      int daylightMinutes = toDaylight.getOffsetAfter().getTotalSeconds() / 60;
      buffer.putInt(-standardMinutes);
      buffer.put(name(name));
      putTransition(buffer, toStandard, daylightMinutes);
      buffer.putInt(0);
      buffer.put(name(name));
      putTransition(buffer, toDaylight, standardMinutes);
      buffer.putInt(standardMinutes - daylightMinutes);
    }
    else
    {
      int standardMinutes = rules != null
        ? rules.getStandardOffset(Instant.now()).getTotalSeconds() / 60
        : mTimezone.getStandardOffset() / 60000;
      buffer.putInt(-standardMinutes);
      buffer.put(name(name));
      buffer.put(new byte[16]);
      buffer.putInt(0);
      buffer.put(name(name));
      buffer.put(new byte[16]);
      buffer.putInt(0);
    }
    return new ActiveSyncTz(Base64.getEncoder().encodeToString(buffer.array()));
  }

  /**
   * A yearly transition as a SYSTEMTIME: month, day of week, the week of the month (5 for the
   * last) and the local wall time before the change.
   */
  private static void putTransition(ByteBuffer buffer, ZoneOffsetTransitionRule rule, int offsetBeforeMinutes)
  {
    DayOfWeek dayOfWeek = rule.getDayOfWeek() == null ? DayOfWeek.SUNDAY : rule.getDayOfWeek();
    int dayOfMonth = rule.getDayOfMonthIndicator();
    int week = dayOfMonth < 0 ? 5 : Math.min(5, (dayOfMonth - 1) / 7 + 1);
    LocalDateTime time = LocalDateTime.of(2000, 1, 1, 0, 0).plusSeconds(rule.getLocalTime().toSecondOfDay());
    if (rule.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.UTC)
    {
      time = time.plusMinutes(offsetBeforeMinutes);
    }
    else if (rule.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.STANDARD)
    {
      time = time.plusMinutes(offsetBeforeMinutes - rule.getStandardOffset().getTotalSeconds() / 60);
    }
    buffer.putShort((short) 0);
    buffer.putShort((short) rule.getMonth().getValue());
    buffer.putShort((short) (dayOfWeek.getValue() % 7));
    buffer.putShort((short) week);
    buffer.putShort((short) time.getHour());
    buffer.putShort((short) time.getMinute());
    buffer.putShort((short) 0);
    buffer.putShort((short) 0);
  }

  private static byte[] name(String name)
  {
    byte[] result = new byte[NAME_SIZE];
    byte[] encoded = name.getBytes(StandardCharsets.UTF_16LE);
    System.arraycopy(encoded, 0, result, 0, Math.min(encoded.length, NAME_SIZE - 2));
    return result;
  }
}
