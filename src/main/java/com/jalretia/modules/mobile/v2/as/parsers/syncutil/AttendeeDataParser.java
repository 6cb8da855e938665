/*
 * Turns one attendee element into a CalendarAttendee by reading the email, name, status and type.
 * Status and type arrive as integers and are mapped through the two private helpers, and every
 * semicolon is removed from the email before it is stored. A field that is not present is passed
 * to the Optional constructor as null.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

public class AttendeeDataParser
{
  public static final int ATTENDE                = 0x408;
  public static final int ATTENDEE_EMAIL         = 0x409;
  public static final int ATTENDEE_NAME          = 0x40A;
  public static final int ATTENDEE_STATUS        = 0x429;
  public static final int ATTENDEE_TYPE          = 0x42A;

  public CalendarAttendee parse( ASWbxmlParser parser )
    throws IOException
  {
    String attendeeEmail = null;
    String attendeeName = null;
    AttendeeInviteStatus attendeeStatus = null;
    AttendeeType attendeeType = null;

    while( parser.hasNext() )
    {
      int tag = parser.next();

      // 1 marks the end of the current element
      if( tag == 1 )
      {
        break;
      }
      else if( parser.hasContent() )
      {
        switch( tag )
        {
          case ATTENDEE_EMAIL:
            attendeeEmail = parser.readString();
            break;
          case ATTENDEE_NAME:
            attendeeName = parser.readString();
            break;
          case ATTENDEE_STATUS:
            // A status value with no mapping throws RuntimeException from getAttendeeStatus, which
            // aborts the whole parse.
            attendeeStatus = getAttendeeStatus( parser.readInt() );
            break;
          case ATTENDEE_TYPE:
            attendeeType = getAttendeeType( parser.readInt() );
            break;
        }
      }
    }

    return new CalendarAttendee(
      new Optional<String>( attendeeEmail != null ? attendeeEmail.replaceAll( ";", "" ) : null ),
      new Optional<String>( attendeeName ),
      new Optional<AttendeeInviteStatus>( attendeeStatus ),
      new Optional<AttendeeType>( attendeeType )
    );
  }

  /**
   * Maps 0, 2, 3, 4 and 5 to DEFERRED, TENTATIVE, ACCEPTED, DECLINED and WAITING; any other value,
   * including 1, throws RuntimeException.
   */
  private AttendeeInviteStatus getAttendeeStatus( int attendeeStatusId )
  {
    if( attendeeStatusId == 0 )
    {
      return AttendeeInviteStatus.DEFERRED;
    }
    else if( attendeeStatusId == 2 )
    {
      return AttendeeInviteStatus.TENTATIVE;
    }
    else if( attendeeStatusId == 3 )
    {
      return AttendeeInviteStatus.ACCEPTED;
    }
    else if( attendeeStatusId == 4 )
    {
      return AttendeeInviteStatus.DECLINED;
    }
    else if( attendeeStatusId == 5 )
    {
      return AttendeeInviteStatus.WAITING;
    }
    else
    {
      throw new RuntimeException();
    }
  }

  /**
   * Maps 1 to Required, 2 to Optional and 3 to Resource; every other value also becomes Optional,
   * so an unknown type never fails (7, for example, gives Optional).
   */
  private AttendeeType getAttendeeType( int attendeeTypeId )
  {
    if( attendeeTypeId == 1 )
    {
      return AttendeeType.Required;
    }
    else if( attendeeTypeId == 2 )
    {
      return AttendeeType.Optional;
    }
    else if( attendeeTypeId == 3 )
    {
      return AttendeeType.Resource;
    }
    else
    {
      return AttendeeType.Optional;
    }
  }
}
