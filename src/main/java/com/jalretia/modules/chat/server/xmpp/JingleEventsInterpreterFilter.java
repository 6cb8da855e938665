/*
 * Yields true for a call event whose session id is empty. It yields false, the default handed to
 * the adapter, for a call event that has an id and for every other event kind.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.EventJingleSessionAccept;
import com.jalretia.modules.chat.server.events.EventJingleSessionInitiate;
import com.jalretia.modules.chat.server.events.EventJingleSessionNegotiation;
import com.jalretia.modules.chat.server.events.EventJingleSessionTerminate;
import com.jalretia.modules.chat.server.events.EventJingleTransportInfo;
import com.jalretia.modules.chat.server.events.ZxEventInterpreterAdapter;

/**
 * A call event is written to an XMPP client only when it names its call session; anything else
 * passes.
 */
public class JingleEventsInterpreterFilter extends ZxEventInterpreterAdapter<Boolean>
{
  public JingleEventsInterpreterFilter()
  {
    // false is what every event kind not overridden below returns, so non-call events pass.
    super(false);
  }

  @Override
  public Boolean interpret(EventJingleSessionInitiate event)
  {
    // Each override tests only the sid, so no other field of a call event affects the outcome.
    return event.getSid().isEmpty();
  }

  @Override
  public Boolean interpret(EventJingleSessionAccept event)
  {
    return event.getSid().isEmpty();
  }

  @Override
  public Boolean interpret(EventJingleSessionNegotiation event)
  {
    return event.getSid().isEmpty();
  }

  @Override
  public Boolean interpret(EventJingleSessionTerminate event)
  {
    return event.getSid().isEmpty();
  }

  @Override
  public Boolean interpret(EventJingleTransportInfo event)
  {
    return event.getSid().isEmpty();
  }
}
