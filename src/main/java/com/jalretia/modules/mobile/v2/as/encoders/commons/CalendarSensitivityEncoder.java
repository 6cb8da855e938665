/*
 * Maps a Sensitivity value to a code from 0 to 3 and writes it under a fixed tag. getValue is
 * public and static, so other code can get the code without a writer.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.calendar.Sensitivity;

public class CalendarSensitivityEncoder
{
  private static final int TAG_SENSITIVITY = 1061;

  public CalendarSensitivityEncoder()
  {
  }

  public void encode(@NotNull final AsWriter writer,
                     @NotNull final Sensitivity sensitivity) throws IOException
  {
    writer.writeTagWithContent(TAG_SENSITIVITY, getValue(sensitivity));
  }

  public static char getValue(final Sensitivity sensitivity)
  {
    switch (sensitivity)
    {
      case PUBLIC:
        return 0;
      case PERSONAL:
        return 1;
      case PRIVATE:
        return 2;
      case CONFIDENTIAL:
        return 3;
    }

    // Java needs a return or throw after a switch with no default. This throw runs only for a
    // Sensitivity constant with no case above.
    throw new RuntimeException();
  }
}
