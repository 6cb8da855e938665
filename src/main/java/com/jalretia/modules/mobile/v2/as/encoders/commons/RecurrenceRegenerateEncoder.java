/*
 * Writes a RecurrenceRegenerate value as an integer under tag 0x919, mapping Not through Yearly to
 * 0 through 4; for example Weekly is written as 2, and any other constant makes getValue throw a
 * RuntimeException.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceRegenerate;

import java.io.IOException;

public class RecurrenceRegenerateEncoder {

  private static final int TAG_REGENERATE = 0x919;

  public void encode(AsWriter writer, RecurrenceRegenerate regenerate) throws IOException {
    writer.writeTagWithContent(TAG_REGENERATE, getValue(regenerate));
  }

  private int getValue(RecurrenceRegenerate regenerate) {
    switch (regenerate) {
      case Not:
        return 0;
      case Daily:
        return 1;
      case Weekly:
        return 2;
      case Monthly:
        return 3;
      case Yearly:
        return 4;
      default:
        throw new RuntimeException();
    }
  }
}
