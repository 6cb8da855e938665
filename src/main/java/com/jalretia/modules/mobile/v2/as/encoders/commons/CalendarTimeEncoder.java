/*
 * Writes an optional date-time under one of three fixed tags, or writes nothing when no value is
 * present. The three named methods only pick the tag and then call encode, so all three share one
 * format and one rule for absent values.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

public class CalendarTimeEncoder
{
  public static final int TAG_DTSTAMP       = 1041;
  public static final int TAG_START_TIME    = 1063;
  public static final int TAG_END_TIME      = 1042;

  public CalendarTimeEncoder()
  {
  }

  public void encodeDateStamp(@NotNull final AsWriter writer,
                              @NotNull final Optional<ZonedDateTime> date) throws IOException
  {
    encode(writer, TAG_DTSTAMP, date, false);
  }

  public void encodeStartTime(@NotNull final AsWriter writer,
                              @NotNull final Optional<ZonedDateTime> date,
                              final boolean isAllDayEvent) throws IOException
  {
    encode(writer, TAG_START_TIME, date, isAllDayEvent);
  }

  public void encodeEndTime(@NotNull final AsWriter writer,
                            @NotNull final Optional<ZonedDateTime> date,
                            final boolean isAllDayEvent) throws IOException
  {
    encode(writer, TAG_END_TIME, date, isAllDayEvent);
  }

  /**
   * Public, so callers can use any tag and still get the same formatting and the same skip when
   * the value is absent.
   */
  public void encode(@NotNull final AsWriter writer,
                     final int tag,
                     @NotNull final Optional<ZonedDateTime> time,
                     final boolean isAllDayEvent) throws IOException
  {
    // An empty Optional produces no element at all, not an empty one.
    if(time.hasValue())
    {
      // The text comes from ZEUtils.toStringDate called with true. The output format is set by
      // that helper, not here.
      String stringDate = ZEUtils.toStringDate(time.getValue(), true);
      writer.writeTagWithContent(tag,
                                 stringDate);
    }
  }
}
