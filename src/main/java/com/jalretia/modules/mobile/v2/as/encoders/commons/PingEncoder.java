package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStartEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;

import java.io.IOException;

/**
 * Writes a Ping response: PingStartEvent opens it, the status tells whether folders changed and
 * which, EndEvent closes it. The StartEvent of the wrapping action writes nothing, since a Ping
 * built without the wrapper still opens its response.
 */
public class PingEncoder extends EncoderAdapter
{
  private static final int TAG_PING    = 0xD05;
  private static final int TAG_STATUS  = 0xD07;
  private static final int TAG_FOLDERS = 0xD09;
  private static final int TAG_FOLDER  = 0xD0A;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
  }

  @Override
  public void encode(AsWriter writer, PingStartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_PING);
  }

  @Override
  public void encode(AsWriter writer, PingStatusEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    if (!event.getFolders().isEmpty())
    {
      writer.writeTagWithContent(TAG_FOLDERS);
      writer.writeTagWithContent(TAG_FOLDER, event.getFolders());
      writer.writeEndTag();
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
