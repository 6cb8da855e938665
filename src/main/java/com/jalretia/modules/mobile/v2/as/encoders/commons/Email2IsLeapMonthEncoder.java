/*
 * Contract for writing a boolean leap-month flag through an AsWriter. Implementations pick the
 * tag.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface Email2IsLeapMonthEncoder
{
  void encode(AsWriter writer, boolean isLeapMonth)
    throws IOException;
}
