package com.jalretia.modules.mobile.v2.as.events;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Opens a response: the encoder writes the WBXML header and the command's outer element.
 */
public class StartEvent implements Event
{

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
