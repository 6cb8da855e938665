/*
 * Reads the children of a Supported element and sorts each tag into a set of calendar fields, a
 * set of contact fields or neither, then returns both sets in a SupportedSync built with true as
 * its third argument.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Reads a Supported element: empty elements naming the calendar and contact properties the device
 * supports.
 */
public class SyncSupportedParser
{
  public SupportedSync parse(ASWbxmlParser parser) throws IOException
  {
    Set<SupportedSync.SupportedCalendar> calendar = EnumSet.noneOf(SupportedSync.SupportedCalendar.class);
    Set<SupportedSync.SupportedContact> contact = EnumSet.noneOf(SupportedSync.SupportedContact.class);
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      // Each tag is tried against both enums on its own; a tag neither enum knows is dropped, and
      // the EnumSets collapse repeated tags.
      SupportedSync.SupportedCalendar calendarField = SupportedSync.SupportedCalendar.fromTag(tag);
      if (calendarField != null)
      {
        calendar.add(calendarField);
      }
      SupportedSync.SupportedContact contactField = SupportedSync.SupportedContact.fromTag(tag);
      if (contactField != null)
      {
        contact.add(contactField);
      }
      // A child that has content is skipped whole, so the next call to next reads the following
      // sibling.
      if (parser.hasContent())
      {
        parser.skip();
      }
    }
    return new SupportedSync(calendar, contact, true);
  }
}
