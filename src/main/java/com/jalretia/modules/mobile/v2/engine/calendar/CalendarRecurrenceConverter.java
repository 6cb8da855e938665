/*
 * Works in two independent directions. getRecurrenceRuleFrom builds a rule string piece by piece
 * from the device's recurrence. toRecurrenceEventData splits a stored rule into NAME=value parts,
 * maps them back to ActiveSync fields, and fills a missing weekday, day or month from the event
 * start. Both directions share ICAL_DAYS, whose index is the DayOfWeek day number, and the helpers
 * icalDays and dayOfWeek translate between the two. Week 5 stands for the last week in both
 * directions and is written as BYSETPOS=-1.
 */
package com.jalretia.modules.mobile.v2.engine.calendar;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceType;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarRecurrence;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.calendar.MapTimeZone;

/**
 * Converts between the recurrence of ActiveSync and the iCalendar recurrence rule (RRULE value,
 * such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE") the calendar keeps.
 */
public class CalendarRecurrenceConverter
{
  /**
   * The date is moved to UTC before formatting, so the literal Z in the pattern holds.
   */
  private static final DateTimeFormatter UNTIL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
  /**
   * Indexed by day number, 0 for Sunday through 6 for Saturday. This matches java.time's
   * getValue() % 7.
   */
  private static final String[] ICAL_DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

  /**
   * The rule for a recurrence sent by a device. Dates are kept in UTC, so the time zone map is
   * not needed to write them.
   */
  public String getRecurrenceRuleFrom(CalendarRecurrence recurrence, MapTimeZone timeZoneMap)
  {
    // A recurrence without a type is treated as daily.
    CalendarRecurrence.CalendarRecurrenceType type = recurrence.getType().optValue(CalendarRecurrence.CalendarRecurrenceType.Daily);
    StringBuilder rule = new StringBuilder("FREQ=");
    switch (type)
    {
      case Daily:
        rule.append("DAILY");
        break;
      case Weekly:
        rule.append("WEEKLY");
        break;
      case Monthly:
      case MonthlyNthDay:
        rule.append("MONTHLY");
        break;
      // Yearly, YearlyNthDay and any other type all become YEARLY.
      default:
        rule.append("YEARLY");
        break;
    }
    // An interval of 1 is the rule's default, so it is written only when above 1. For example, a
    // weekly recurrence with interval 2 gives FREQ=WEEKLY;INTERVAL=2.
    if (recurrence.getInterval().hasValue() && recurrence.getInterval().getValue() > 1)
    {
      rule.append(";INTERVAL=").append(recurrence.getInterval().getValue());
    }
    // A rule may not carry both COUNT and UNTIL, so the occurrence count wins when the device
    // sends both.
    if (recurrence.getOccurenceNumber().hasValue())
    {
      rule.append(";COUNT=").append(recurrence.getOccurenceNumber().getValue());
    }
    else if (recurrence.getUntilDate().hasValue())
    {
      rule.append(";UNTIL=").append(UNTIL.format(recurrence.getUntilDate().getValue().withZoneSameInstant(ZoneOffset.UTC)));
    }
    // Weekdays expands to MO through FR and WeekendDays to SU,SA. Any other day whose number lies
    // outside 0..6 is skipped.
    List<String> days = icalDays(recurrence.getDayOfWeek());
    boolean lastDay = recurrence.getDayOfWeek().contains(DayOfWeek.LastDayOfMonth);
    if (type == CalendarRecurrence.CalendarRecurrenceType.Weekly && !days.isEmpty())
    {
      rule.append(";BYDAY=").append(String.join(",", days));
    }
    // For the nth-day types, the last day of the month wins over any weekdays: it becomes
    // BYMONTHDAY=-1 and no week is written.
    if (type == CalendarRecurrence.CalendarRecurrenceType.MonthlyNthDay || type == CalendarRecurrence.CalendarRecurrenceType.YearlyNthDay)
    {
      if (lastDay)
      {
        rule.append(";BYMONTHDAY=-1");
      }
      else
      {
        // The week of the month defaults to the first, and week 5 becomes BYSETPOS=-1. For
        // example, the second Tuesday gives BYDAY=TU;BYSETPOS=2.
        int week = recurrence.getWeekOfMonth().hasValue() ? recurrence.getWeekOfMonth().getValue().toEAS() : 1;
        rule.append(";BYDAY=").append(String.join(",", days));
        rule.append(";BYSETPOS=").append(week == 5 ? -1 : week);
      }
    }
    if ((type == CalendarRecurrence.CalendarRecurrenceType.Monthly || type == CalendarRecurrence.CalendarRecurrenceType.Yearly)
        && recurrence.getDayOfMonth().hasValue())
    {
      rule.append(";BYMONTHDAY=").append(recurrence.getDayOfMonth().getValue());
    }
    if ((type == CalendarRecurrence.CalendarRecurrenceType.Yearly || type == CalendarRecurrence.CalendarRecurrenceType.YearlyNthDay)
        && recurrence.getMonthOfYear().hasValue())
    {
      // Months count from 1 in the rule, so the ordinal is shifted by one: the first MonthOfYear
      // constant becomes BYMONTH=1.
      rule.append(";BYMONTH=").append(recurrence.getMonthOfYear().getValue().ordinal() + 1);
    }
    // WKST is written only for a day number in 0..6, which keeps the ICAL_DAYS lookup in range.
    if (recurrence.getFirstDayOfWeek().hasValue() && recurrence.getFirstDayOfWeek().getValue().getNumDay() >= 0
        && recurrence.getFirstDayOfWeek().getValue().getNumDay() < 7)
    {
      rule.append(";WKST=").append(ICAL_DAYS[recurrence.getFirstDayOfWeek().getValue().getNumDay()]);
    }
    return rule.toString();
  }

  /**
   * The recurrence of a stored rule as ActiveSync sends it, or empty for a rule it cannot express.
   */
  public Optional<RecurrenceEventData> toRecurrenceEventData(String recurrenceRule, ZonedDateTime start)
  {
    // A null or empty rule means the event does not recur.
    if (recurrenceRule == null || recurrenceRule.isEmpty())
    {
      return Optional.empty();
    }
    Map<String, String> parts = new LinkedHashMap<String, String>();
    // An optional RRULE: prefix is stripped. Keys are upper-cased but values are kept as they are.
    // A part without '=' or with an empty key is ignored, and a repeated key keeps its last value.
    for (String part : recurrenceRule.replaceFirst("^RRULE:", "").split(";"))
    {
      int equal = part.indexOf('=');
      if (equal > 0)
      {
        parts.put(part.substring(0, equal).toUpperCase(), part.substring(equal + 1));
      }
    }
    String freq = parts.getOrDefault("FREQ", "");
    List<DayOfWeek> days = new ArrayList<DayOfWeek>();
    Optional<Integer> position = Optional.empty();
    if (parts.containsKey("BYDAY"))
    {
      for (String day : parts.get("BYDAY").split(","))
      {
        // A BYDAY entry may carry a signed ordinal. For example, -1FR gives code FR and ordinal
        // -1, which sets position to -1, and +2MO gives position 2. An unknown code adds no day,
        // and with several ordinals the last one wins.
        String code = day.replaceAll("^[+-]?\\d+", "");
        String ordinal = day.substring(0, day.length() - code.length());
        for (int i = 0; i < ICAL_DAYS.length; i++)
        {
          if (ICAL_DAYS[i].equalsIgnoreCase(code))
          {
            days.add(dayOfWeek(i));
          }
        }
        if (!ordinal.isEmpty())
        {
          position = Optional.of(Integer.parseInt(ordinal.replace("+", "")));
        }
      }
    }
    if (parts.containsKey("BYSETPOS"))
    {
      // BYSETPOS overrides any ordinal taken from BYDAY, and only its first value is used.
      position = Optional.of(Integer.parseInt(parts.get("BYSETPOS").split(",")[0]));
    }
    // Only the first value of a multi-valued BYMONTHDAY or BYMONTH is kept.
    Optional<Integer> dayOfMonth = parts.containsKey("BYMONTHDAY")
      ? Optional.of(Integer.parseInt(parts.get("BYMONTHDAY").split(",")[0])) : Optional.<Integer>empty();
    Optional<MonthOfYear> month = parts.containsKey("BYMONTH")
      ? Optional.of(MonthOfYear.values()[Integer.parseInt(parts.get("BYMONTH").split(",")[0]) - 1]) : Optional.<MonthOfYear>empty();

    RecurrenceType type;
    Optional<Integer> weekOfMonth = Optional.empty();
    switch (freq)
    {
      case "DAILY":
        type = RecurrenceType.DAILY;
        break;
      case "WEEKLY":
        type = RecurrenceType.WEEKLY;
        if (days.isEmpty())
        {
          // A weekly rule without BYDAY repeats on the start's weekday. java.time numbers Monday 1
          // through Sunday 7, so % 7 maps Sunday to 0.
          days.add(dayOfWeek(start.getDayOfWeek().getValue() % 7));
        }
        break;
      case "MONTHLY":
        // A weekday list or BYMONTHDAY=-1 makes this an nth-day rule; a plain day of the month
        // stays MONTHLY.
        if (!days.isEmpty() || (dayOfMonth.hasValue() && dayOfMonth.getValue() == -1))
        {
          type = RecurrenceType.MONTHLY_NTH_DAY;
        }
        else
        {
          type = RecurrenceType.MONTHLY;
        }
        break;
      case "YEARLY":
        if (!days.isEmpty() || (dayOfMonth.hasValue() && dayOfMonth.getValue() == -1))
        {
          type = RecurrenceType.YEARLY_NTH_DAY;
        }
        else
        {
          type = RecurrenceType.YEARLY;
        }
        break;
      // Any other frequency, including a missing FREQ, has no form here, so nothing is returned.
      default:
        return Optional.empty();
    }
    if (type == RecurrenceType.MONTHLY_NTH_DAY || type == RecurrenceType.YEARLY_NTH_DAY)
    {
      // The last day of the month is carried as the LastDayOfMonth weekday in week 5, not as a day
      // of the month.
      if (dayOfMonth.hasValue() && dayOfMonth.getValue() == -1)
      {
        days = Collections.singletonList(DayOfWeek.LastDayOfMonth);
        weekOfMonth = Optional.of(5);
        dayOfMonth = Optional.empty();
      }
      else
      {
        // Without a position, the first week is used. Any negative position maps to week 5, the
        // last.
        int pos = position.optValue(1);
        weekOfMonth = Optional.of(pos < 0 ? 5 : pos);
      }
    }
    // A monthly rule that omits the day takes it from the start; a start on the 15th gives day 15.
    if (type == RecurrenceType.MONTHLY && !dayOfMonth.hasValue())
    {
      dayOfMonth = Optional.of(start.getDayOfMonth());
    }
    // A yearly rule takes any missing day and month from the start. For example, a start on 3
    // March gives day 3 and the third MonthOfYear constant.
    if (type == RecurrenceType.YEARLY)
    {
      if (!dayOfMonth.hasValue())
      {
        dayOfMonth = Optional.of(start.getDayOfMonth());
      }
      if (!month.hasValue())
      {
        month = Optional.of(MonthOfYear.values()[start.getMonthValue() - 1]);
      }
    }

    Optional<Integer> occurrences = parts.containsKey("COUNT")
      ? Optional.of(Integer.parseInt(parts.get("COUNT"))) : Optional.<Integer>empty();
    Optional<ZonedDateTime> until = Optional.empty();
    if (parts.containsKey("UNTIL"))
    {
      String value = parts.get("UNTIL");
      // An 8-character UNTIL is a date-only value and is read as midnight UTC. Otherwise the Z is
      // removed and the time is read as UTC.
      until = Optional.of(value.length() == 8
        ? java.time.LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC)
        : java.time.LocalDateTime.parse(value.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).atZone(ZoneOffset.UTC));
    }
    // A missing INTERVAL gives 1, the rule's default, so interval is never empty.
    Optional<Integer> interval = parts.containsKey("INTERVAL")
      ? Optional.of(Integer.parseInt(parts.get("INTERVAL"))) : Optional.of(1);
    // WKST defaults to 0, Sunday, and an unrecognized code leaves it at 0.
    int firstDayOfWeek = 0;
    if (parts.containsKey("WKST"))
    {
      for (int i = 0; i < ICAL_DAYS.length; i++)
      {
        if (ICAL_DAYS[i].equalsIgnoreCase(parts.get("WKST")))
        {
          firstDayOfWeek = i;
        }
      }
    }
    return Optional.of(new RecurrenceEventData(
      type,
      Optional.empty(),
      dayOfMonth,
      days,
      Optional.empty(),
      firstDayOfWeek,
      interval,
      month,
      occurrences,
      Optional.empty(),
      Optional.empty(),
      start,
      until,
      weekOfMonth,
      Optional.empty()
    ));
  }

  private static List<String> icalDays(List<DayOfWeek> daysOfWeek)
  {
    List<String> days = new ArrayList<String>();
    for (DayOfWeek day : daysOfWeek)
    {
      if (day == DayOfWeek.Weekdays)
      {
        Collections.addAll(days, "MO", "TU", "WE", "TH", "FR");
      }
      else if (day == DayOfWeek.WeekendDays)
      {
        Collections.addAll(days, "SU", "SA");
      }
      else if (day.getNumDay() >= 0 && day.getNumDay() < 7)
      {
        days.add(ICAL_DAYS[day.getNumDay()]);
      }
    }
    return days;
  }

  /**
   * Returns Unsupported when no DayOfWeek has the given number.
   */
  private static DayOfWeek dayOfWeek(int numDay)
  {
    for (DayOfWeek day : DayOfWeek.values())
    {
      if (day.getNumDay() == numDay)
      {
        return day;
      }
    }
    return DayOfWeek.Unsupported;
  }
}
