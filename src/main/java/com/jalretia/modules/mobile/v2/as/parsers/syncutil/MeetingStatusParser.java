package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

/**
 * Reads MeetingStatus. Bit 0 marks a meeting, bit 1 one received from another organizer, bit 2 a
 * cancelled one; bit 3 (the copy of a meeting) does not change its status.
 */
public class MeetingStatusParser
{
  public CalendarMeetingStatus parse(ASWbxmlParser parser) throws IOException
  {
    int value = parser.readInt() & 7;
    switch (value)
    {
      case 0:
        return CalendarMeetingStatus.NOT_A_MEETING;
      case 3:
        return CalendarMeetingStatus.MEETING_RECEIVED;
      case 5:
        return CalendarMeetingStatus.MEETING_CANCELLED;
      case 7:
        return CalendarMeetingStatus.MEETING_RECEIVED_AND_CANCELLED;
      default:
        return CalendarMeetingStatus.IS_A_MEETING;
    }
  }
}
