package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.Email2FirstDayOfWeekEncoder;

import java.io.IOException;

/**
 * Writes nothing: the FirstDayOfWeek of a meeting request, which versions before 14.1 lack.
 */
public class StubEmail2FirstDayOfWeekEncoder implements Email2FirstDayOfWeekEncoder
{
  @Override
  public void encode(AsWriter writer, int firstDayOfTheWeek) throws IOException
  {
  }
}
