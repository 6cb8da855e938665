/*
 * Reads an integer element value and converts it to a CalendarType through CalendarType.fromCode.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class CalendarTypeParser {
  public CalendarType parse(ASWbxmlParser parser)
      throws IOException
  {
    return CalendarType.fromCode(parser.readInt());

  }
}
