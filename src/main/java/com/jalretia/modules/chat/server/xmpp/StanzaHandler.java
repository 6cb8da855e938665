package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Turns one stanza of a client into the events it stands for.
 */
public interface StanzaHandler
{
  List<Event> handle(String xml) throws ChatException, XMLStreamException;
}
