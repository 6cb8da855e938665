/*
 * Collects the attendees of an element into a list, creating one AttendeeDataParser and calling it
 * for each ATTENDE tag until end tag 1.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AttendeesParser
{
  public List<CalendarAttendee> parse( ASWbxmlParser parser )
    throws IOException
  {
    List<CalendarAttendee> attendees = new LinkedList<CalendarAttendee>();
    AttendeeDataParser attendeeDataParser = new AttendeeDataParser();

    while( parser.hasNext() )
    {
      int tag = parser.next();
      // 1 marks the end of the current element
      if( tag == 1 )
      {
        break;
      }
      else if( parser.hasContent() == false )
      {
        throw new CommandParsingFailed();
      }

      switch( tag )
      {
        case AttendeeDataParser.ATTENDE:
          attendees.add( attendeeDataParser.parse( parser ) );
          break;
      }
    }
    return attendees;
  }
}
