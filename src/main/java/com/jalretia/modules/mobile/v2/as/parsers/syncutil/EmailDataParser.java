/*
 * Builds a MailCommandData from a stream of email tags, reading until next() returns 1 or the
 * input runs out. Simple elements are read straight into Optionals. Flag and Categories are
 * nested, so the private helpers read their children up to the next 1 before control returns to
 * the main loop. A number that fails to parse doesn't abort the item; it is recorded as a parsing
 * error on the result. Elements that never arrive leave their Optional empty and categories as an
 * empty list.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the ApplicationData of an email sent in a Sync Add or Change.
 */
public class EmailDataParser
{
  public static final int TO          = 0x216;
  public static final int CC          = 0x217;
  public static final int SUBJECT     = 0x214;
  public static final int READ        = 0x215;
  public static final int IMPORTANCE  = 0x212;
  public static final int CATEGORIES  = 0x21B;
  public static final int CATEGORY    = 0x21C;
  public static final int FLAG        = 0x23A;
  public static final int FLAG_STATUS = 0x23B;
  public static final int FLAG_TYPE   = 0x23D;
  public static final int BCC         = 0x1616;
  public static final int BODY        = 0x110A;

  public MailCommandData parse(ASWbxmlParser parser) throws IOException
  {
    Optional<Boolean> read = Optional.empty();
    Optional<MailFlagData> flagData = Optional.empty();
    List<String> categories = new LinkedList<String>();
    Optional<String> to = Optional.empty();
    Optional<String> cc = Optional.empty();
    Optional<String> bcc = Optional.empty();
    Optional<String> subject = Optional.empty();
    Optional<Integer> importance = Optional.empty();
    Optional<BodyData> body = Optional.empty();
    // Set once any element throws NumberFormatException, and never reset afterwards.
    boolean parsingError = false;

    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      // An empty Flag element clears the flag.
      if (!parser.hasContent())
      {
        if (tag == FLAG)
        {
          flagData = Optional.of(new MailFlagData(Optional.of(0), Optional.<String>empty()));
        }
        continue;
      }
      try
      {
        switch (tag)
        {
          case READ:
            // Only 1 means read; 0, 2 or any other integer gives false.
            read = Optional.of(parser.readInt() == 1);
            break;
          case FLAG:
            flagData = Optional.of(parseFlag(parser));
            break;
          case CATEGORIES:
            // A second Categories element replaces the earlier list rather than extending it.
            categories = parseCategories(parser);
            break;
          case TO:
            to = Optional.of(parser.readString());
            break;
          case CC:
            cc = Optional.of(parser.readString());
            break;
          case BCC:
            bcc = Optional.of(parser.readString());
            break;
          case SUBJECT:
            subject = Optional.of(parser.readString());
            break;
          case IMPORTANCE:
            importance = Optional.of(parser.readInt());
            break;
          case BODY:
            body = Optional.of(new BodyParser().parse(parser));
            break;
          default:
            parser.skip();
            break;
        }
      }
      catch (NumberFormatException e)
      {
        // The loop goes on with the next tag, and the failed field keeps its earlier value. A
        // NumberFormatException raised inside parseFlag or the body parser is caught here too,
        // since both run inside the try.
        parsingError = true;
      }
    }
    return new MailCommandData(read, flagData, categories, to, cc, bcc, subject, importance, body, parsingError);
  }

  /**
   * Reads the children of a Flag that has content. A Flag whose children carry no status or type
   * gives both Optionals empty, unlike an empty Flag, which gives status 0. If the status fails to
   * parse, flagData in parse stays unchanged.
   */
  private MailFlagData parseFlag(ASWbxmlParser parser) throws IOException
  {
    Optional<Integer> status = Optional.empty();
    Optional<String> type = Optional.empty();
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
        case FLAG_STATUS:
          status = Optional.of(parser.readInt());
          break;
        case FLAG_TYPE:
          type = Optional.of(parser.readString());
          break;
        default:
          parser.skip();
          break;
      }
    }
    return new MailFlagData(status, type);
  }

  private List<String> parseCategories(ASWbxmlParser parser) throws IOException
  {
    // Only Category elements with content are added, in the order they arrive; empty ones and any
    // other tags are ignored.
    List<String> categories = new LinkedList<String>();
    while (parser.hasNext())
    {
      int tag = parser.next();
      if (tag == 1)
      {
        break;
      }
      if (tag == CATEGORY && parser.hasContent())
      {
        categories.add(parser.readString());
      }
    }
    return categories;
  }
}
