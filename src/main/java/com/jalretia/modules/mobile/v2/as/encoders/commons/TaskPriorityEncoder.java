/*
 * Maps a Priority to a number and writes it under TAG_IMPORTANCE: HIGH gives 2, MEDIUM 1 and LOW
 * 0.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.Priority;

public class TaskPriorityEncoder
{
  private static final int TAG_IMPORTANCE = 2318;

  public void encode(AsWriter aStream, Priority aPriority) throws IOException
  {
    aStream.writeTagWithContent(TAG_IMPORTANCE, getValue(aPriority));
  }

  /**
   * Any other constant throws a RuntimeException. A null argument makes the switch throw
   * NullPointerException, so no tag is written in either case.
   */
  private int getValue(Priority aPriority)
  {
    switch (aPriority)
    {
      case HIGH:
        return 2;
      case MEDIUM:
        return 1;
      case LOW:
        return 0;
      default:
        throw new RuntimeException();
    }
  }
}
