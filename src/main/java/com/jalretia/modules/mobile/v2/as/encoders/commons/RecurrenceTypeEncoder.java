/*
 * Writes a RecurrenceType as an integer under the tag passed to the constructor, so one instance
 * serves whichever element it is built for. The mapping skips 4: DAILY 0, WEEKLY 1, MONTHLY 2,
 * MONTHLY_NTH_DAY 3, YEARLY 5, YEARLY_NTH_DAY 6; other constants throw.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceType;

import java.io.IOException;

public class RecurrenceTypeEncoder {

  private final int mTag;

  public RecurrenceTypeEncoder(final int tag) {
    mTag = tag;
  }

  public void encode(AsWriter writer, RecurrenceType recurrenceType) throws IOException {
    writer.writeTagWithContent(mTag, getValue(recurrenceType));
  }

  private int getValue(RecurrenceType recurrenceType) {
    switch (recurrenceType) {
      case YEARLY_NTH_DAY:
        return 6;
      case WEEKLY:
        return 1;
      case DAILY:
        return 0;
      case MONTHLY:
        return 2;
      case MONTHLY_NTH_DAY:
        return 3;
      case YEARLY:
        return 5;
      default:
        throw new RuntimeException();
    }
  }
}
