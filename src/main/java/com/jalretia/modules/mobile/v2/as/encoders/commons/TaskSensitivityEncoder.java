/*
 * Maps a Sensitivity to a number and writes it under TAG_SENSITIVITY: PUBLIC gives 0, PERSONAL 1,
 * PRIVATE 2 and CONFIDENTIAL 3.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.Sensitivity;

public class TaskSensitivityEncoder
{
  private static final int TAG_SENSITIVITY = 2333;

  public void encode(AsWriter aStream, Sensitivity aSensitivity) throws IOException
  {
    aStream.writeTagWithContent(TAG_SENSITIVITY, getValue(aSensitivity));
  }

  /**
   * The numbers are returned as char values, so CONFIDENTIAL becomes the char with code 3, not the
   * digit '3'. Any other constant throws a RuntimeException.
   */
  private char getValue(Sensitivity aSensitivity)
  {
    switch (aSensitivity)
    {
      case PUBLIC:
        return 0;
      case PERSONAL:
        return 1;
      case PRIVATE:
        return 2;
      case CONFIDENTIAL:
        return 3;
      default:
        throw new RuntimeException();
    }
  }
}
