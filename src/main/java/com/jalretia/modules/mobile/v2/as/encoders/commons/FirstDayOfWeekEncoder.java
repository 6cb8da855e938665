package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface FirstDayOfWeekEncoder
{
  /**
   * Writes the first day of the week of a recurrence, 0 Sunday to 6 Saturday, where the version
   * has the element.
   */
  void encode(AsWriter writer, int firstDayOfWeek) throws IOException;
}
