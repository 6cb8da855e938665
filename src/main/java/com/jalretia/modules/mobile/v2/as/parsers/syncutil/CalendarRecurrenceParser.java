/*
 * Reads the child elements of a calendar recurrence from an ASWbxmlParser token stream and
 * collects them into a CalendarRecurrence. parse pulls tags one at a time until tag 1 ends the
 * enclosing element. For each tag that has content, it either reads an int or string directly or
 * hands the parser to one of the injected sub-parsers, which consumes that element's value. Each
 * field keeps the last value read for its tag. The class also holds range and combination rules
 * for raw integer recurrence values in checkContents, and a helper that renders the parsed fields
 * into an UnsupportedOperationException message.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;
import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceDayOfWeek;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceLeapMonthValue;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceMonthOfYear;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceType;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidRecurrenceWeekOfMonthValue;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidSyncRecurrenceType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.openzal.zal.calendar.WeekOfMonth;

public class CalendarRecurrenceParser
{

   private final RecurrenceTypeParser mRecurrenceTypeParser;
   private final DayOfWeekParser      mDayOfWeekParser;
   private final MonthOfYearParser    mMonthOfYearParser;
   private final WeekOfMonthParser    mWeekOfMonthParser;
   private final FirstDayOfWeekParser mFirstDayOfWeekParser;
   private final CalendarTypeParser   mCalendarTypeParser;

   /**
    * Tag codes returned by parser.next() for the recurrence child elements; parse switches on
    * these exact values.
    */
   public final static int RECURRENCE                 = 1051;
   public final static int RECURRENCE_TYPE            = 1052;
   public final static int RECURRENCE_UNTIL           = 1053;
   public final static int RECURRENCE_OCCURENCES      = 1054;
   public final static int RECURRENCE_INTERVAL        = 1055;
   public final static int RECURRENCE_DAYOFWEEK       = 1056;
   public final static int RECURRENCE_DAYOFMONTH      = 1057;
   public final static int RECURRENCE_WEEKOFMONTH     = 1058;
   public final static int RECURRENCE_MONTHOFYEAR     = 1059;
   public final static int CALENDAR_TYPE              = 1079;
   public final static int IS_LEAP_MONTH              = 1080;
   public final static int FIRSTDAYOFWEEK             = 1081;

   /**
    * Highest Interval value accepted by checkContents.
    */
   private static int MAX_INTERVAL = 999;

   /**
    * Formatter for compact timestamps with a literal T between date and time and a literal Z
    * suffix.
    */
   private final DateFormat mDateFormat;

   @Inject
   public CalendarRecurrenceParser(
      RecurrenceTypeParser recurrenceTypeParser,
      DayOfWeekParser dayOfWeekParser,
      MonthOfYearParser monthOfYearParser,
      WeekOfMonthParser weekOfMonthParser,
      FirstDayOfWeekParser firstDayOfWeekParser,
      CalendarTypeParser calendarTypeParser
   )
   {
      mRecurrenceTypeParser = recurrenceTypeParser;
      mDayOfWeekParser = dayOfWeekParser;
      mMonthOfYearParser = monthOfYearParser;
      mWeekOfMonthParser = weekOfMonthParser;
      mFirstDayOfWeekParser = firstDayOfWeekParser;
      mCalendarTypeParser = calendarTypeParser;

      mDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      // The zone is fixed to UTC so that the literal Z in the pattern matches the zone actually
      // used when formatting and parsing.
      mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   /**
    * Builds a multi-line message with one "name: value" line per field. Null fields and an empty
    * day list are left out, while weekOfMonthInteger and isLeapMonth are always printed, so a null
    * weekOfMonthInteger shows as "null". type must be non-null because its name() is called. The
    * until date is shown as epoch milliseconds.
    */
   private UnsupportedOperationException buildException(
      CalendarRecurrence.CalendarRecurrenceType type,
      Integer occurenceNumber,
      Integer interval, ZonedDateTime untilDate,
      List<DayOfWeek> dayOfWeek, DayOfWeek firstDayOfWeek,
      MonthOfYear monthOfYear, Integer weekOfMonthInteger,
      Integer dayOfMonth,
      boolean isLeapMonth,
      CalendarType calendarType
   )
   {
      return new UnsupportedOperationException(
         "Unable to parse recurrence rule \n"
            + "type: " + type.name() + "\n"
            + Optional.ofNullable(occurenceNumber).map(n ->
               "occurenceNumber: " + n + "\n").orElse("")
            + Optional.ofNullable(interval).map(n ->
               "interval: " + n + "\n").orElse("")
            + Optional.ofNullable(untilDate).map(n ->
               "untilDate: " + ZEUtils.toEpochMillis(n) + "\n").orElse("")
            + (dayOfWeek.isEmpty() ? ""
               : "dayOfWeek: "
                  + dayOfWeek.stream().map(Enum::name)
                  .collect(Collectors.joining(","))
                  + "\n")
            + Optional.ofNullable(firstDayOfWeek).map(n ->
               "firstDayOfWeek: " + n.name() + "\n"
            ).orElse("")
            + Optional.ofNullable(monthOfYear).map(n ->
               "monthOfYear: " + n.name() + "\n"
            ).orElse("")
            + "weekOfMontInteger: " + weekOfMonthInteger + "\n"
            + Optional.ofNullable(dayOfMonth).map(n ->
               "dayOfMonth: " + n + "\n"
            ).orElse("")
            + "isLeapMonth: " + isLeapMonth + "\n"
            + Optional.ofNullable(calendarType).map(n ->
               "calendarType: " + n + "\n"
            ).orElse("")
      );

   }

   /**
    * Consumes tokens up to the end of the recurrence element. A tag that appears twice overwrites
    * the earlier value, and DayOfWeek replaces the whole list rather than adding to it.
    */
   public CalendarRecurrence parse(ASWbxmlParser parser) throws IOException
   {

      //RECURRENCE_TYPE
      CalendarRecurrence.CalendarRecurrenceType type = null;
      // Each field stays null (false for isLeapMonth, an empty list for dayOfWeek) when its
      // element never appears, and is passed on that way to CalendarRecurrence.
      Integer occurenceNumber = null;
      Integer interval = null;
      ZonedDateTime untilDate = null;
      List<DayOfWeek> dayOfWeek = new ArrayList<>();
      DayOfWeek firstDayOfWeek = null;
      MonthOfYear monthOfYear = null;
      Integer weekOfMonthInteger = null;
      WeekOfMonth weekOfMonth = null;
      Integer dayOfMonth = null;
      boolean isLeapMonth = false;
      CalendarType calendarType = null;

      while (parser.hasNext())
      {
         int tag = parser.next();

         // end of the enclosing element
         if (tag == 1)
         {
            break;
         }
         // Empty elements set nothing, so an empty IsLeapMonth leaves the flag false; tags with
         // content that the switch does not list are ignored too.
         if (parser.hasContent())
         {
            switch (tag)
            {
               case RECURRENCE_TYPE:
                  type = mRecurrenceTypeParser.parse(parser);
                  break;

               case RECURRENCE_UNTIL:
                  try
                  {
                     // A malformed Until value is logged as a warning and treated as absent,
                     // instead of failing the whole recurrence.
                     untilDate = ZEUtils.toZonedDateTimeFromCompact(parser.readString());
                  }
                  catch (DateTimeException exception)
                  {
                     ZELog.mobile.warn(ZEUtils.exceptionToString(exception));
                     untilDate = null;
                  }
                  break;

               case RECURRENCE_OCCURENCES:
                  occurenceNumber = parser.readInt();
                  break;

               case RECURRENCE_INTERVAL:
                  interval = parser.readInt();
                  break;

               case RECURRENCE_DAYOFWEEK:
                  dayOfWeek = mDayOfWeekParser.parse(parser);
                  break;

               case RECURRENCE_DAYOFMONTH:
                  dayOfMonth = parser.readInt();
                  break;

               case RECURRENCE_WEEKOFMONTH:
                  weekOfMonth = mWeekOfMonthParser.parse(parser);
                  break;

               case RECURRENCE_MONTHOFYEAR:
                  monthOfYear = mMonthOfYearParser.parse(parser);
                  break;

               case IS_LEAP_MONTH:
                  // Only the value 1 marks a leap month; 0 or any other number leaves it false.
                  isLeapMonth = parser.hasContent() && parser.readInt() == 1;
                  break;

               case CALENDAR_TYPE:
                  calendarType = mCalendarTypeParser.parse(parser);
                  break;

               case FIRSTDAYOFWEEK:
                  firstDayOfWeek = mFirstDayOfWeekParser.parse(parser);
                  break;

            }
         }
      }

      // Every scalar field is wrapped in the library Optional, while the day list is passed as it
      // is.
      return new CalendarRecurrence(
            com.jalretia.lib.Optional.of(type),
            com.jalretia.lib.Optional.of(occurenceNumber),
            com.jalretia.lib.Optional.of(interval),
            com.jalretia.lib.Optional.of(untilDate),

            dayOfWeek,

            com.jalretia.lib.Optional.of(firstDayOfWeek),
            com.jalretia.lib.Optional.of(monthOfYear),
            com.jalretia.lib.Optional.of(weekOfMonth),

            com.jalretia.lib.Optional.of(dayOfMonth),
            com.jalretia.lib.Optional.of(isLeapMonth),
            com.jalretia.lib.Optional.of(calendarType)


      );
   }

   /**
    * Validates raw integer values and throws a specific exception at the first rule that fails; a
    * null argument skips every rule that involves it.
    */
   private void checkContents(
      Integer type, Integer occurrenceNumber, Integer interval, String untilDate,
      Integer dayOfWeek, Integer firstDayOfWeek,
      Integer monthOfYear, Integer weekOfMonth, Integer dayOfMonth,
      Integer isLeapMonth, Integer calendarType)
   {

      // The recurrence type must lie in 0..6.
      if (type != null && (type < 0 || type > 6))
      {
         throw new InvalidSyncRecurrenceType();
      }
      // Occurrences and Until are mutually exclusive, so giving both fails.
      if (occurrenceNumber != null && untilDate != null)
      {
         throw new CommandParsingFailed();
      }
      // Interval may not exceed MAX_INTERVAL: 999 passes and 1000 fails. There is no lower bound
      // here.
      if (interval != null && interval > this.MAX_INTERVAL)
      {
         throw new CommandParsingFailed();
      }

//      If the Type element specifies a DAY, WEEK, or YEAR recurrence, the WeekOfMonth element MUST NOT be
// present in the command.
      if (type != null
         && (type != 3 && type != 6)
         && weekOfMonth != null)
      {
         // Reached when WeekOfMonth comes with any type other than 3 or 6; for example, type 1
         // with weekOfMonth 2 throws here.
         throw new InvalidRecurrenceType();
      }
      // WeekOfMonth must lie in 1..5.
      if ( weekOfMonth != null
         && (weekOfMonth < 1  || weekOfMonth > 5)
      )
      {
         throw new InvalidRecurrenceWeekOfMonthValue();
      }
      if (weekOfMonth != null
         && (weekOfMonth < 1  || weekOfMonth > 5)
      )
      {
         throw new InvalidRecurrenceWeekOfMonthValue();
      }
      // DayOfWeek must lie in 1..127.
      if (dayOfWeek != null
         && (dayOfWeek < 1 || dayOfWeek > 127))
      {
         throw new InvalidRecurrenceDayOfWeek();
      }

      // MonthOfYear is rejected for types 0 to 3, so it is accepted only with types 4 to 6 or with
      // no type.
      if (type != null
         && (type == 1 || type == 2 || type == 3 || type == 0)
         && monthOfYear != null
      )
      {
         throw new InvalidRecurrenceType();
      }
      // MonthOfYear must lie in 1..12.
      if (monthOfYear != null
         && (monthOfYear < 1 || monthOfYear > 12))
      {
         throw new InvalidRecurrenceMonthOfYear();
      }
      // DayOfMonth is rejected for types 0, 1, 3 and 6, so it is accepted only with types 2, 4, 5
      // or with no type.
      if (type != null
         && (type == 1 || type == 3 || type == 6 || type == 0)
         && dayOfMonth != null
      )
      {
         throw new InvalidRecurrenceType();
      }
      // DayOfMonth must lie in 1..31.
      if (dayOfMonth != null &&
         (dayOfMonth < 1 || dayOfMonth > 31))
      {
         throw new InvalidRecurrenceMonthOfYear();
      }
      // IsLeapMonth must be 0 or 1.
      if (isLeapMonth != null &&
         (isLeapMonth < 0 || isLeapMonth > 1))
      {
         throw new InvalidRecurrenceLeapMonthValue();
      }
      // CalendarType must lie in 0..23.
      if (calendarType != null &&
         (calendarType < 0 || calendarType > 23))
      {
         throw new InvalidRecurrenceLeapMonthValue();
      }
      // FirstDayOfWeek must lie in 0..6.
      if (firstDayOfWeek != null &&
         (firstDayOfWeek < 0 || firstDayOfWeek > 6))
      {
         throw new InvalidRecurrenceLeapMonthValue();
      }
   }
}
