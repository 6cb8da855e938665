/*
 * Builds a NoteCommandData from note tags, reading until next() returns 1 or the input runs out.
 * Subject is read as a string, and body and categories are read by their own parsers. Other tags
 * with content are skipped and empty elements are ignored; a repeated element replaces the earlier
 * value.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the ApplicationData of a note sent in a Sync Add or Change.
 */
public class NoteDataParser
{
  public static final int SUBJECT    = 0x1705;
  public static final int CATEGORIES = 0x1708;
  public static final int BODY       = 0x110A;

  public NoteCommandData parse(ASWbxmlParser parser) throws IOException
  {
    Optional<String> subject = Optional.empty();
    Optional<BodyData> body = Optional.empty();
    // Stays an empty list when no non-empty Categories element arrives.
    List<String> categories = new LinkedList<String>();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      if (!parser.hasContent())
      {
        continue;
      }
      switch (tag)
      {
        case SUBJECT:
          subject = Optional.of(parser.readString());
          break;
        case BODY:
          body = Optional.of(new BodyParser().parse(parser));
          break;
        case CATEGORIES:
          categories = new CategoriesParser().parse(parser);
          break;
        default:
          parser.skip();
          break;
      }
    }
    return new NoteCommandData(subject, body, categories);
  }
}
