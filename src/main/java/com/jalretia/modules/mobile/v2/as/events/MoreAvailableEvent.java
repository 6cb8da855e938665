package com.jalretia.modules.mobile.v2.as.events;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Tells the device that the collection holds more changes than this response carries.
 */
public class MoreAvailableEvent implements Event
{

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
