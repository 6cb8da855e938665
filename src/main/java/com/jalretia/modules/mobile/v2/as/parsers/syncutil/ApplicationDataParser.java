/*
 * Chooses a data parser for one application data element based on the item type and returns what
 * that parser builds. The five item parsers are injected and kept for the life of this object.
 * Only the calendar parser receives the instance id, which is set on it right before its parse
 * call.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;

import java.io.IOException;

public class ApplicationDataParser
{
  private final CalendarDataParser mCalendarDataParser;
  private final EmailDataParser    mEmailDataParser;
  private final NoteDataParser     mNoteDataParser;
  private final TaskDataParser     mTaskDataParser;
  private final ContactDataParser  mContactDataParser;

  @Inject
  public ApplicationDataParser(
    CalendarDataParser calendarDataParser,
    EmailDataParser emailDataParser,
    NoteDataParser noteDataParser,
    TaskDataParser taskDataParser,
    ContactDataParser contactDataParser
  )
  {
    mCalendarDataParser = calendarDataParser;
    mEmailDataParser = emailDataParser;
    mNoteDataParser = noteDataParser;
    mTaskDataParser = taskDataParser;
    mContactDataParser = contactDataParser;
  }

  public ApplicationData parse( ASWbxmlParser parser, ItemType itemType, Optional<String> instanceId )
    throws IOException
  {
    // If the stream is exhausted, or the item type has no case below, control falls through to
    // CommandParsingFailed; a null item type throws NullPointerException at the switch, and
    // AddCommandParser rejects null before calling.
    if( parser.hasNext() )
    {
      switch( itemType )
      {
        case Calendar:
          mCalendarDataParser.setInstanceId( instanceId );
          return mCalendarDataParser.parse( parser );
        case Email:
          return mEmailDataParser.parse( parser );
        case Note:
          return mNoteDataParser.parse( parser );
        case Tasks:
          return mTaskDataParser.parse( parser );
        case Contacts:
          return mContactDataParser.parse(parser);
      }
    }

    throw new CommandParsingFailed();
  }
}
