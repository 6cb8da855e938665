/*
 * Writes the time zone string under a fixed tag when it is present, and nothing when the Optional
 * is empty. The string is passed on unchanged, with no parsing or checks.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CalendarTimezoneEncoder 
{
  public static final int TAG_TIMEZONE = 1029;
  
  public CalendarTimezoneEncoder() 
  {
  }
  
  public void encode(@NotNull final AsWriter writer,
                     @NotNull final Optional<String> timeZone) throws IOException 
  {
    if(timeZone.hasValue()) 
    {
      writer.writeTagWithContent(TAG_TIMEZONE, timeZone.getValue());
    }
  }
}
