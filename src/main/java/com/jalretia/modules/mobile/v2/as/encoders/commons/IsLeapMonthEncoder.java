/*
 * Contract for writing a recurrence's isLeapMonth flag to an AsWriter.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface IsLeapMonthEncoder
{
  void encode(AsWriter writer, boolean isLeapMonth) throws IOException;
}
