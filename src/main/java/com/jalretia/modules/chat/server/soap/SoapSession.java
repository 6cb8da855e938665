package com.jalretia.modules.chat.server.soap;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.filters.EventFilter;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The session of a SOAP client: its events wait, encoded, until the client takes them. When the
 * client does not come for them, the oldest are dropped.
 */
public class SoapSession extends Session
{
  private static final int sMAX_QUEUED = 1000;

  private final SoapEncoderFactory               mSoapEncoderFactory;
  private final LinkedBlockingQueue<Container>   mQueue;

  SoapSession(SessionUUID id, SpecificAddress exposedAddress, EventFilter eventFilter, SoapEncoderFactory soapEncoderFactory)
  {
    super(id, exposedAddress, eventFilter);
    mSoapEncoderFactory = soapEncoderFactory;
    mQueue = new LinkedBlockingQueue<>();
  }

  @Override
  protected boolean send(Event event) throws ChatException
  {
    Container encoded = new ContainerImpl();
    mSoapEncoderFactory.createEncoder(event).encode(encoded);
    while( mQueue.size() >= sMAX_QUEUED )
    {
      mQueue.poll();
    }
    mQueue.add(encoded);
    return true;
  }

  /**
   * The events waiting for the client, which are then no longer kept.
   */
  public List<Container> takeEvents()
  {
    List<Container> events = new ArrayList<>();
    mQueue.drainTo(events);
    return events;
  }

  @Override
  public void close()
  {
    mQueue.clear();
  }
}
