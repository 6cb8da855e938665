/*
 * Writes the fixed reply for a Ping that timed out: a Ping start, an Expired status and the end,
 * in that order, with no state read or changed.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStartEvent;
import com.jalretia.modules.mobile.v2.as.events.PingStatusEvent;

/**
 * Ends a Ping whose heartbeat passed with no change.
 */
public class PingTimeoutCollectionChangesAction implements Action
{
  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    new PingStartEvent().encode(writer, encoder);
    // The status must sit between the start and the end events so it is enclosed in the Ping
    // response.
    new PingStatusEvent(PingStatusEvent.StatusType.Expired).encode(writer, encoder);
    new EndEvent().encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    return "PingTimeoutCollectionChangesAction";
  }
}
