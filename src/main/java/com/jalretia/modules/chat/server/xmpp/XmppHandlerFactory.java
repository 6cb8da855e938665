package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;

import javax.xml.stream.XMLStreamException;

/**
 * Picks the handler of a stanza a client sent.
 */
public interface XmppHandlerFactory
{
  StanzaHandler createHandler(StanzaProcessor.XmppConnectionHandler connectionStatus, String xml)
    throws UnkownStanza, XMLStreamException;
}
