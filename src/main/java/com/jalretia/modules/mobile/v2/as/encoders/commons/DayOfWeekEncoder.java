/*
 * Folds a list of days into one bit mask and writes it under the tag given at construction. The
 * write is skipped for the last-day-of-month value unless the recurrence is one of the two nth-day
 * types.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceType;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DayOfWeekEncoder
{
  private final int mTag;
  /**
   * 127 is the sum of all seven day bits (1+2+4+...+64). A LastDayOfMonth entry therefore gives
   * the same value as a list holding every weekday.
   */
  private static final int sLastDayOfMonth = 127;
  
  public DayOfWeekEncoder(final int tag)
  {
    mTag = tag;
  }

  public void encode(@NotNull final AsWriter writer,
                     @NotNull final List<DayOfWeek> dayOfWeek,
                     @NotNull final RecurrenceType recurrenceType) throws IOException
  {
    final int value = getValue(dayOfWeek);
    // A value of 127 is written only for MONTHLY_NTH_DAY and YEARLY_NTH_DAY. For any other type
    // nothing is written; for example, all seven days on a weekly type produce no element.
    if(value == sLastDayOfMonth &&
       recurrenceType != RecurrenceType.MONTHLY_NTH_DAY &&
       recurrenceType != RecurrenceType.YEARLY_NTH_DAY)
    {
      return;
    }
    writer.writeTagWithContent(mTag, value);
  }

  private int getValue(final List<DayOfWeek> dayOfWeek)
  {
    // Each entry adds its own bit, so Monday and Friday give 2 + 32 = 34. An empty list gives 0.
    int value = 0;

    for (DayOfWeek dayOfWeekElement : dayOfWeek)
    {
      switch (dayOfWeekElement)
      {
        case Sunday:
          value += 1;
          break;
        case Monday:
          value += 2;
          break;
        case Tuesday:
          value += 4;
          break;
        case Wednesday:
          value += 8;
          break;
        case Thursday:
          value += 16;
          break;
        case Friday:
          value += 32;
          break;
        case Saturday:
          value += 64;
          break;
        case LastDayOfMonth:
          value += sLastDayOfMonth;
          break;
        default:
          throw new RuntimeException();
      }
    }
    return value;
  }
}
