/*
 * An event with no fields whose only job is to route itself to the Encoder overload for this class
 * when written.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class CloseSearchResponseEvent implements Event {

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
