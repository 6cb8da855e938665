package com.jalretia.modules.chat.server.xmpp.netty;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventManager;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.xmpp.ZxXmppHandlerFactory;

import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Takes the stanzas of an XMPP connection: each goes to its handler, and the events the handler
 * makes of it are dispatched.
 */
@Singleton
public class StanzaProcessor
{
  /**
   * The XMPP connection a stanza came from: the session of its client.
   */
  public interface XmppConnectionHandler
  {
    Session getSession();
  }

  private final ZxXmppHandlerFactory mXmppHandlerFactory;
  private final EventManager         mEventManager;

  @Inject
  public StanzaProcessor(ZxXmppHandlerFactory xmppHandlerFactory, EventManager eventManager)
  {
    mXmppHandlerFactory = xmppHandlerFactory;
    mEventManager = eventManager;
  }

  public void process(XmppConnectionHandler connection, String xml) throws ChatException, XMLStreamException
  {
    List<Event> events = mXmppHandlerFactory.createHandler(connection, xml).handle(xml);
    mEventManager.dispatchUnfilteredEvents(events);
  }
}
