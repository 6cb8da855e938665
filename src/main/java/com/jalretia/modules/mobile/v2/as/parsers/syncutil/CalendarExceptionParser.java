/*
 * Turns a list of exception elements into CalendarException objects. parseMany walks the sibling
 * tags and calls parse for each EXCEPTION tag until the closing tag 1. parse reads the deleted
 * flag and start time itself and passes every other tag with content to a fresh
 * CalendarDataParser, which fills the CalendarCommandData for that exception.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.LocationDataParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class CalendarExceptionParser
{
  private final DateFormat mDateFormat = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'" );

  public CalendarExceptionParser()
  {
    mDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
  }

  /**
   * EXCEPTION opens one exception element; INSTANCE_ID has the same 4397 value as
   * CalendarDataParser.INSTANCE_ID.
   */
  public static final int EXCEPTION             = 1043;
  public static final int EXCEPTION_DELETED     = 1045;
  public static final int EXCEPTION_START_TIME  = 1046;
  public static final int INSTANCE_ID           = 4397;

  public CalendarException parse( ASWbxmlParser wbxmlParser ) throws IOException
  {
    int firstTag;
    String startTimeString = null;
    // Stays empty unless an EXCEPTION_DELETED tag is read; the value 1 gives true and anything
    // else gives false.
    Optional<Boolean> isDeleted = new Optional<>();
    CalendarCommandData calendarCommandData = new CalendarCommandData();
    // Built anew for each exception with no instance id set, so no recurrence id carries over from
    // another parser.
    CalendarDataParser parser = new CalendarDataParser(
      new CalendarRecurrenceParser(
        new RecurrenceTypeParser(),
        new DayOfWeekParser(),
        new MonthOfYearParser(),
        new WeekOfMonthParser(),
        new FirstDayOfWeekParser(),
        new CalendarTypeParser()
      ),
      new CategoriesParser(),
      new MeetingStatusParser(),
      new LocationDataParser(),
      new AttachmentDataParser()
    );

    while( wbxmlParser.hasNext() )
    {
      firstTag = wbxmlParser.next();

      // tag 1 marks the end of the element
      if( firstTag == 1 )
      {
        break;
      }
      else if( wbxmlParser.hasContent() )
      {
        switch( firstTag )
        {
          case EXCEPTION_DELETED:
          {
            isDeleted = new Optional<>(wbxmlParser.readInt() == 1);
          }
          break;

          case EXCEPTION_START_TIME:
          {
            startTimeString = wbxmlParser.readString();
          }
          break;

          case INSTANCE_ID:
          {
            // Writes the same variable as EXCEPTION_START_TIME, so whichever of the two tags comes
            // last decides the exception start time.
            startTimeString = wbxmlParser.readString();
          }
          break;

          default:
          {
            // Other tags go to the calendar data parser; its end-tag result is not needed because
            // tag 1 is already caught above.
            parser.parse( wbxmlParser, firstTag, calendarCommandData );
          }
        }
      }
    }

    Optional<ZonedDateTime> exceptionStartTime;
    // If converting the compact text throws DateTimeException, the start time is left empty
    // instead of failing the whole exception.
    try
    {
      exceptionStartTime = Optional.of(ZEUtils.toZonedDateTimeFromCompact( startTimeString ));
    }
    catch( DateTimeException e )
    {
      exceptionStartTime = new Optional<>();
    }
    // Calendar data is always present, even when the element held no calendar tags.
    return new CalendarException(
      new Optional<>( calendarCommandData ),
      exceptionStartTime,
      isDeleted
    );
  }

  public List<CalendarException> parseMany( ASWbxmlParser wbxmlParser ) throws IOException
  {
    // Tags other than EXCEPTION and the closing tag 1 are skipped; the list is empty when no
    // exception appears.
    List<CalendarException> calendarExceptionList = new LinkedList<CalendarException>();

    while( wbxmlParser.hasNext() )
    {
      int firstTag = wbxmlParser.next();

      if( firstTag == 1 )
      {
        break;
      }
      else if( firstTag == EXCEPTION )
      {
        calendarExceptionList.add( parse( wbxmlParser ) );
      }
    }

    return calendarExceptionList;
  }
}
