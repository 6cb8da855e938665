/*
 * Writes the MoveItems reply. StartEvent writes the header and opens the root, each ItemMovedEvent
 * adds one Response, and EndEvent closes the root.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;

import java.io.IOException;

/**
 * Writes a MoveItems response: one Response per moved item.
 */
public class MoveItemsEncoder extends EncoderAdapter
{
  private static final int TAG_MOVE_ITEMS = 0x505;
  private static final int TAG_SRC_MSG_ID = 0x507;
  private static final int TAG_RESPONSE   = 0x50A;
  private static final int TAG_STATUS     = 0x50B;
  private static final int TAG_DST_MSG_ID = 0x50C;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_MOVE_ITEMS);
  }

  @Override
  public void encode(AsWriter writer, ItemMovedEvent event) throws IOException
  {
    // Response holds SrcMsgId and Status, then DstMsgId only when the event has one. The end tag
    // closes this Response, so the next moved item starts a sibling.
    writer.writeTagWithContent(TAG_RESPONSE);
    writer.writeTagWithContent(TAG_SRC_MSG_ID, event.getSrcMsgId());
    writer.writeTagWithContent(TAG_STATUS, event.getStatus());
    if (event.getDstMsgId().hasValue())
    {
      writer.writeTagWithContent(TAG_DST_MSG_ID, event.getDstMsgId().getValue());
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
