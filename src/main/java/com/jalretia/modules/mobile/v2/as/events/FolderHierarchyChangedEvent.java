package com.jalretia.modules.mobile.v2.as.events;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * The folder hierarchy changed since the device last synchronized it, so it must run FolderSync.
 */
public class FolderHierarchyChangedEvent implements Event
{

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
