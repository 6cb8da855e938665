package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.Email2IsLeapMonthEncoder;

import java.io.IOException;

/**
 * Writes nothing: the IsLeapMonth of a meeting request, which versions before 14.0 lack.
 */
public class StubEmail2IsLeapMonthEncoder implements Email2IsLeapMonthEncoder
{
  @Override
  public void encode(AsWriter writer, boolean isLeapMonth) throws IOException
  {
  }
}
