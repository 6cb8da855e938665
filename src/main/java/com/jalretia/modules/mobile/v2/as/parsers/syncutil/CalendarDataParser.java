/*
 * Reads one calendar element from a WBXML token stream into a CalendarCommandData. The
 * one-argument parse pulls tags until a handler reports the end tag, and hands each tag to the
 * three-argument parse. That method dispatches on the tag code either to a direct string or int
 * read or to a sub-parser that consumes the nested element. Injected sub-parsers are reused across
 * calls, while the others are created for each tag. An id stored through setInstanceId is kept as
 * instance state and copied as the recurrence id onto the data on every later call.
 * CalendarExceptionParser also drives the three-argument parse directly, one tag at a time.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidSyncRequestException;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.LocationData;
import com.jalretia.modules.mobile.v2.as.parsers.LocationDataParser;

import java.io.IOException;

import org.openzal.zal.Utils;

public class CalendarDataParser {

  /**
   * Injected collaborators reused for every call; the attendee, body, busy-status, sensitivity and
   * exception parsers are instead created fresh inside each matching case.
   */
  private final CalendarRecurrenceParser mCalendarRecurrenceParser;
  private final CategoriesParser         mCategoriesParser;
  private final MeetingStatusParser mMeetingStatusParser;
  private final LocationDataParser mLocationDataParser;
  private final AttachmentDataParser    mAttachmentsParser;
  /**
   * Tag codes are compared with the int returned by next(); every case label in parse must differ,
   * so a new code must not collide with an existing one.
   */
  public static final int TIMEZONE               = 1029;
  public static final int ALL_DAY_EVENT          = 1030;
  public static final int BODY                   = 1035;
  public static final int BUSY_STATUS            = 1037;
  public static final int ORGANIZER_EMAIL        = 1049;
  public static final int ORGANIZER_NAME         = 1050;
  public static final int RECURRENCE             = 1051;

  public static final int DT_STAMP               = 1041;
  public static final int END_TIME               = 1042;
  public static final int LOCATION               = 1047;
  public static final int REMINDER               = 1060;
  public static final int SENSITIVITY            = 1061;
  public static final int SUBJECT                = 1062;
  public static final int START_TIME             = 1063;
  public static final int UID                    = 1064;

  /**
   * Evaluates to 1044 + 4 = 1048, which keeps it distinct from EXCEPTIONS at 1044.
   */
  public static final int MEETING_STATUS         = 0x00000414 + 4;
  public static final int ATTENDEES              = 1031;
  public static final int CATEGORIES             = 1038;
  public static final int EXCEPTIONS             = 1044;
  public static final int RESPONSE_REQUESTED     = 1076;
  public static final int APPOINTMENT_REPLY_TIME = 1077;
  public static final int CATEGORY               = 1039;
  public static final int RTF                    = 1040;
  public static final int DISALLOW_NEW_TIME_PROPO = 1075;
  public static final int RESPONSE_TYPE          = 1078;

  public static final int ONLINEMEETINGCONFLINK   = 1082;
  public static final int ONLINEMEETINGEXTERNALLINK = 1083;
  public static final int CLIENT_UID             = 1084;

  public static final int BODY_AIRSYNC           = 4362;
  public static final int LOCATION_DATA          = 4384;
  /**
   * Same value, 4397, as CalendarExceptionParser.INSTANCE_ID.
   */
  public static final int INSTANCE_ID            = 4397;

  /**
   * Empty until setInstanceId is called; a stored id stays in effect for every later parse on this
   * instance.
   */
  private Optional<String> mInstanceId;

  @Inject
  public CalendarDataParser(
    CalendarRecurrenceParser calendarRecurrenceParser,
    CategoriesParser categoriesParser,
    MeetingStatusParser meetingStatusParser,
    LocationDataParser locationDataParser,
    AttachmentDataParser attachmentsParser
  )
  {
    mCalendarRecurrenceParser = calendarRecurrenceParser;
    mCategoriesParser = categoriesParser;
    mMeetingStatusParser = meetingStatusParser;
    mLocationDataParser = locationDataParser;
    mAttachmentsParser = attachmentsParser;
    mInstanceId = Optional.empty();
  }

  /**
   * Stops when the stream has no more tokens or a handler returns true for the end tag, then
   * returns what validate makes of the collected data.
   */
  public CalendarCommandData parse( ASWbxmlParser wbxmlParser ) throws IOException
  {
    CalendarCommandData calendarCommandData = new CalendarCommandData();
    boolean endTag = false;
    int firstTag;

    while( wbxmlParser.hasNext() && !endTag )
    {
      firstTag = wbxmlParser.next();
      try
      {
        // An InvalidSyncRequestException from one tag only logs and sets the parsing-error flag,
        // so the loop goes on to the following tags; an IOException still propagates.
        endTag = parse( wbxmlParser, firstTag, calendarCommandData );
      }
      catch( InvalidSyncRequestException e )
      {
        ZELog.mobile.err( Utils.exceptionToString( e ) );
        calendarCommandData.hasParsingError( true );
      }
    }

    return calendarCommandData.validate();
  }

  /**
   * Handles one tag already taken from next(). It returns true only when firstTag is 1, so the
   * caller can stop. Content is read only when hasContent is true, so empty elements are skipped,
   * except RECURRENCE, which becomes an empty recurrence.
   */
  public boolean parse( ASWbxmlParser wbxmlParser, int firstTag, CalendarCommandData calendarCommandData ) throws IOException
  {
    // Runs before the tag itself is handled, so when an id is stored, a recurrence id read from an
    // INSTANCE_ID tag is overwritten again on the next tag.
    if( mInstanceId.hasValue() )
    {
      calendarCommandData.setRecurrenceId( mInstanceId.getValue() );
    }

    if( wbxmlParser.hasContent() )
    {
      switch( firstTag )
      {
        case TIMEZONE:
          calendarCommandData.setTimeZone( wbxmlParser.readString() );

          break;

        case ALL_DAY_EVENT:
          // Only the value 1 gives true; 0 or any other integer gives false.
          calendarCommandData.setAllDayEvent( wbxmlParser.readInt() == 1 );

          break;

        case ATTENDEES:
          AttendeesParser attendeesParser = new AttendeesParser();
          calendarCommandData.setAttendees( attendeesParser.parse( wbxmlParser ) );

          break;

        case BODY:
          calendarCommandData.setBody( wbxmlParser.readString() );

          break;

        case BODY_AIRSYNC:
          BodyParser calendarBodyParser = new BodyParser();
          calendarCommandData.setBodyBase( calendarBodyParser.parse( wbxmlParser ) );

          break;

        case BUSY_STATUS:
          BusyStatusParser busyStatusParser = new BusyStatusParser();
          calendarCommandData.setBusyStatus( busyStatusParser.parse( wbxmlParser ) );

          break;

        case CATEGORIES:
          calendarCommandData.setCategories( mCategoriesParser.parse( wbxmlParser ) );
          break;

        case DT_STAMP:
          calendarCommandData.setDtStamp( wbxmlParser.readString() );

          break;

        case END_TIME:
          calendarCommandData.setEndTime( wbxmlParser.readString() );

          break;

        case EXCEPTIONS:
          CalendarExceptionParser exceptionParser = new CalendarExceptionParser();
          // parseMany consumes the nested exception elements up to their closing tag 1, so this
          // loop resumes at the next sibling tag.
          calendarCommandData.setExceptions( exceptionParser.parseMany( wbxmlParser ) );
          break;

        case LOCATION:
          calendarCommandData.setLocation( wbxmlParser.readString() );

          break;

        case MEETING_STATUS:
          calendarCommandData.setMeetingStatus( mMeetingStatusParser.parse( wbxmlParser ) );
          break;

        case ORGANIZER_EMAIL:
          calendarCommandData.setOrganizerEmail( wbxmlParser.readString() );

          break;

        case ORGANIZER_NAME:
          calendarCommandData.setOrganizerName( wbxmlParser.readString() );

          break;

        case RECURRENCE:
          // Wrapped in Optional.of, so the recurrence is present even when the sub-parser returns
          // one whose fields are all empty.
          calendarCommandData.setRecurrence( Optional.of( mCalendarRecurrenceParser.parse( wbxmlParser ) ) );
          break;

        case REMINDER:
          if( wbxmlParser.hasContent() )
          {
            calendarCommandData.setReminder( wbxmlParser.readInt() );
          }

          break;

        case SENSITIVITY:
          SensitivityParser sensitivityParser = new SensitivityParser();
          calendarCommandData.setSensitivity( sensitivityParser.parse( wbxmlParser ) );

          break;

        case SUBJECT:
          calendarCommandData.setSubject( wbxmlParser.readString() );

          break;

        case START_TIME:
          calendarCommandData.setStartTime( wbxmlParser.readString() );

          break;

        case UID:
          calendarCommandData.setUID( wbxmlParser.readString() );

          break;

        case CLIENT_UID:
          // ClientUID is only logged; no value is read from it.
          ZELog.mobile.debug("Unmanaged tag ClientUID: "+firstTag);

          break;

        case DISALLOW_NEW_TIME_PROPO:
          // Stored as the raw int, unlike the boolean flags above that compare with 1.
          calendarCommandData.setDisallowNewTimeProp( wbxmlParser.readInt() );

          break;

        case RESPONSE_REQUESTED:
          calendarCommandData.setResponseRequest( wbxmlParser.readInt() == 1 );

          break;

        case APPOINTMENT_REPLY_TIME:
          calendarCommandData.setAppointmentReplyTime( wbxmlParser.readString() );

          break;

        case RESPONSE_TYPE:
          calendarCommandData.setResponseType( wbxmlParser.readInt() );

          break;

        case ONLINEMEETINGCONFLINK:
          calendarCommandData.setOnlineMeetingConfLink( wbxmlParser.readString() );
          break;

        case ONLINEMEETINGEXTERNALLINK:
          calendarCommandData.setMeetingExternalLink( wbxmlParser.readString() );
          break;

        case LOCATION_DATA:
          // Fills both the structured LocationData and the plain location string, so whichever of
          // LOCATION and LOCATION_DATA comes last decides the location text.
          LocationData locationData = mLocationDataParser.parse( wbxmlParser );
          calendarCommandData.setLocationData( Optional.of( locationData ) );
          calendarCommandData.setLocation( locationData.toLocationString() );
          break;

        case INSTANCE_ID:
          calendarCommandData.setRecurrenceId( wbxmlParser.readString() );
          break;

        // attachments
        case 4366:
          // Each attachments tag replaces any list set earlier in the same element.
          calendarCommandData.setAttachmentDataList( Optional.of(mAttachmentsParser.parse( wbxmlParser )) );
          break;

        default:
            // Unknown tags are logged and their content is not read here.
            ZELog.mobile.debug("Unrecognized tag: "+firstTag);
      }
    }
    else if (
      firstTag == RECURRENCE
    )
    {
      // an empty recurrence element yields an empty recurrence
      calendarCommandData.setRecurrence( Optional.of( CalendarRecurrence.empty() ) );
    }

    // tag 1 marks the end of the element
    return firstTag == 1;
  }

  /**
   * Takes effect on parse calls made after it; passing Optional.empty() stops the recurrence id
   * from being set on later calls.
   */
  public void setInstanceId( Optional<String> instanceId )
  {
    mInstanceId = instanceId;
  }
}
