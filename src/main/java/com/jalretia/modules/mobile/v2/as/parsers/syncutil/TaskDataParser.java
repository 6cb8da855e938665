/*
 * Reads the child elements of a task's application data one tag at a time and collects them into a
 * TaskCommandData. Strings come through readString, flags and enumerations through readInt, dates
 * through parseDate, and the body base and categories through their own parsers. When a value
 * fails a number or date conversion, its field keeps its earlier value, the error flag is set, and
 * reading goes on with the next tag.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

/**
 * Reads the ApplicationData of a task sent in a Sync Add or Change.
 */
public class TaskDataParser
{
  public static final int BODY           = 0x905;
  public static final int CATEGORIES     = 0x908;
  public static final int COMPLETE       = 0x90A;
  public static final int DATE_COMPLETED = 0x90B;
  public static final int DUE_DATE       = 0x90C;
  public static final int UTC_DUE_DATE   = 0x90D;
  public static final int IMPORTANCE     = 0x90E;
  public static final int REMINDER_SET   = 0x91B;
  public static final int REMINDER_TIME  = 0x91C;
  public static final int SENSITIVITY    = 0x91D;
  public static final int START_DATE     = 0x91E;
  public static final int UTC_START_DATE = 0x91F;
  public static final int SUBJECT        = 0x920;
  public static final int BODY_BASE      = 0x110A;

  public TaskCommandData parse(ASWbxmlParser parser) throws IOException
  {
    Optional<String> subject = Optional.empty();
    Optional<BodyData> bodyBase = Optional.empty();
    Optional<String> body = Optional.empty();
    // Starts as an empty list, so a task without categories never carries null.
    List<String> categories = new LinkedList<String>();
    Optional<Boolean> complete = Optional.empty();
    Optional<ZonedDateTime> dateCompleted = Optional.empty();
    Optional<ZonedDateTime> dueDate = Optional.empty();
    Optional<ZonedDateTime> startDate = Optional.empty();
    Optional<Priority> importance = Optional.empty();
    Optional<Sensitivity> sensitivity = Optional.empty();
    Optional<Boolean> reminderSet = Optional.empty();
    Optional<ZonedDateTime> reminderTime = Optional.empty();
    boolean parsingError = false;

    while (parser.hasNext())
    {
      int tag = parser.next();
      // A tag of 1 ends the loop, as does running out of input; the fields read so far are
      // returned.
      if (tag == 1)
      {
        break;
      }
      if (!parser.hasContent())
      {
        continue;
      }
      try
      {
        switch (tag)
        {
          case SUBJECT:
            subject = Optional.of(parser.readString());
            break;
          case BODY:
            body = Optional.of(parser.readString());
            break;
          case BODY_BASE:
            bodyBase = Optional.of(new BodyParser().parse(parser));
            break;
          case CATEGORIES:
            // Replaces the list rather than extending it: if CATEGORIES appears twice, only the
            // second set is kept.
            categories = new CategoriesParser().parse(parser);
            break;
          case COMPLETE:
            // Only 1 means true; 0, 2 or any other integer gives false.
            complete = Optional.of(parser.readInt() == 1);
            break;
          case DATE_COMPLETED:
            dateCompleted = Optional.of(parseDate(parser.readString()));
            break;
          case UTC_DUE_DATE:
            // Assigned unconditionally, so even when a local due date was read first, the UTC
            // value replaces it.
            dueDate = Optional.of(parseDate(parser.readString()));
            break;
          case UTC_START_DATE:
            startDate = Optional.of(parseDate(parser.readString()));
            break;
          case DUE_DATE:
            // The local due date is used only when no UTC one was sent.
            ZonedDateTime localDue = parseDate(parser.readString());
            if (!dueDate.hasValue())
            {
              dueDate = Optional.of(localDue);
            }
            break;
          case START_DATE:
            // Same rule as the due date. The local value is still parsed, so a malformed local
            // start date sets the error flag even when a UTC start date makes it unused.
            ZonedDateTime localStart = parseDate(parser.readString());
            if (!startDate.hasValue())
            {
              startDate = Optional.of(localStart);
            }
            break;
          case IMPORTANCE:
            // For example, importance 2 becomes HIGH, 0 becomes LOW, and both 1 and an
            // out-of-range 7 become MEDIUM.
            importance = Optional.of(toPriority(parser.readInt()));
            break;
          case SENSITIVITY:
            sensitivity = Optional.of(toSensitivity(parser.readInt()));
            break;
          case REMINDER_SET:
            reminderSet = Optional.of(parser.readInt() == 1);
            break;
          case REMINDER_TIME:
            reminderTime = Optional.of(parseDate(parser.readString()));
            break;
          default:
            parser.skip();
            break;
        }
      }
      catch (NumberFormatException | DateTimeException e)
      {
        // Only number and date conversion failures are caught here; an IOException from the parser
        // still leaves the method.
        parsingError = true;
      }
    }
    return new TaskCommandData(subject, bodyBase, body, categories, complete, dateCompleted, dueDate, startDate,
      importance, sensitivity, reminderSet, reminderTime, parsingError);
  }

  /**
   * A hyphen selects ZonedDateTime.parse, which throws a DateTimeException on malformed input that
   * the caller's catch turns into the error flag; any other string goes to ZEUtils.
   */
  static ZonedDateTime parseDate(String value)
  {
    // Dates come as "2024-05-17T10:00:00.000Z", or in the compact form.
    if (value.contains("-"))
    {
      return ZonedDateTime.parse(value);
    }
    return ZEUtils.toZonedDateTimeFromCompact(value);
  }

  static Priority toPriority(int importance)
  {
    switch (importance)
    {
      case 0:
        return Priority.LOW;
      case 2:
        return Priority.HIGH;
      default:
        return Priority.MEDIUM;
    }
  }

  static Sensitivity toSensitivity(int sensitivity)
  {
    // Values 1, 2 and 3 map to the three named levels, while 0 and every other value fall back to
    // PUBLIC, so an unknown number never raises an error.
    switch (sensitivity)
    {
      case 1:
        return Sensitivity.PERSONAL;
      case 2:
        return Sensitivity.PRIVATE;
      case 3:
        return Sensitivity.CONFIDENTIAL;
      default:
        return Sensitivity.PUBLIC;
    }
  }
}
