package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * The count of items sent so far by the host of a shared folder, handed back to the window size counter.
 */
public class SyncRemoteWindowSizeCounterEvent implements Event
{
  private final int mWindowSizeCounter;

  @JsonCreator
  public SyncRemoteWindowSizeCounterEvent(
    @JsonProperty("windowSizeCounter") int windowSizeCounter
  )
  {
    mWindowSizeCounter = windowSizeCounter;
  }

  public int getWindowSizeCounter()
  {
    return mWindowSizeCounter;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
